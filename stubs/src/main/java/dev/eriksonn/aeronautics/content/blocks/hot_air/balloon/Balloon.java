// Stand-in for Aeronautics' hot-air balloons: each level keeps the balloons in it, each the blocks
// inside its envelope that its hot air fills, with the hot air it holds.
package dev.eriksonn.aeronautics.content.blocks.hot_air.balloon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class Balloon {
    private static final Map<Level, List<Balloon>> BALLOONS = Collections.synchronizedMap(new WeakHashMap<>());

    private final Set<BlockPos> volume;
    private final double hotAir;

    public Balloon(Set<BlockPos> volume, double hotAir) {
        this.volume = Set.copyOf(volume);
        this.hotAir = hotAir;
    }

    /** The level's balloons; a balloon added to or removed from the list is in the level or out of it. */
    public static List<Balloon> getBalloons(Level level) {
        return BALLOONS.computeIfAbsent(level, l -> new ArrayList<>());
    }

    public Set<BlockPos> getVolume() {
        return volume;
    }

    public double getHotAir() {
        return hotAir;
    }
}
