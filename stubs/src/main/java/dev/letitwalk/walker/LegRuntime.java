// Stand-in for Let It Walk's LegRuntime: one leg of a walker as it runs, with the ships its built
// segments are, the world point its foot reaches for, the ground found below it and whether the
// foot is planted.
package dev.letitwalk.walker;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class LegRuntime {
    public final Built built = new Built();
    @Nullable
    public Vec3 foot;
    @Nullable
    public TerrainProbe.Ground ground;
    public boolean planted;

    /** The leg as built: its segment ships, by id. */
    public static class Built {
        public final List<UUID> segments = new ArrayList<>();
    }
}
