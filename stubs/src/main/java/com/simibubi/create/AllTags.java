// Stand-in for Create's AllTags: the block tags Create defines, each a set of blocks.
package com.simibubi.create;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class AllTags {
    private AllTags() {
    }

    public enum AllBlockTags {
        TRACKS(Set.of(AllBlocks.TRACK.get()));

        private final Set<Block> blocks;

        AllBlockTags(Set<Block> blocks) {
            this.blocks = blocks;
        }

        public boolean matches(BlockState state) {
            return blocks.contains(state.getBlock());
        }
    }
}
