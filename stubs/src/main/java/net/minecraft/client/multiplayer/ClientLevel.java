// Stand-in for Minecraft's ClientLevel: a dimension as the client sees it.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    /** The sky colour cache that BadOptimizations' mixin adds to the client level. */
    private Object bo$skyColorCache;

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    public void tickEntities() {
        super.tickEntities();
    }
}
