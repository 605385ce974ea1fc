// Stand-in for Sable's ClientSubLevelContainer: the ships a client level shows. Each tick a ship
// takes the pose its interpolator gives at the newest snapshot tick received.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.multiplayer.ClientLevel;

import org.jetbrains.annotations.Nullable;

public class ClientSubLevelContainer extends SubLevelContainer {
    private final Interpolation interpolation = new Interpolation();

    /** The level's snapshot timeline: the newest snapshot tick received. */
    public static class Interpolation {
        public int mostRecentInterpolationTick;
    }
    public ClientSubLevelContainer(ClientLevel level) {
        super(level);
        ready();
    }

    @Nullable
    public static ClientSubLevelContainer getContainer(ClientLevel level) {
        return SubLevelContainer.getContainer(level) instanceof ClientSubLevelContainer client ? client : null;
    }

    public Interpolation getInterpolation() {
        return interpolation;
    }

    public void addSubLevel(ClientSubLevel subLevel) {
        add(subLevel);
    }

    public void tick() {
        for (SubLevel subLevel : getAllSubLevels()) {
            ((ClientSubLevel) subLevel).tick(interpolation.mostRecentInterpolationTick);
        }
    }
}
