// Stand-in for Create's PortalTrackProvider: for a portal block, where a track running into it
// comes out (the level and the face of the track on the far side).
package com.simibubi.create.api.contraption.train;

import com.simibubi.create.api.registry.SimpleRegistry;

import net.createmod.catnip.math.BlockFace;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface PortalTrackProvider {
    SimpleRegistry<Block, PortalTrackProvider> REGISTRY = SimpleRegistry.create();

    @Nullable
    Exit findExit(ServerLevel level, BlockFace face);

    record Exit(ServerLevel level, BlockFace face) {
    }
}
