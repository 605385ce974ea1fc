// Stand-in for Simulated's tags: the block tags the mod reads.
package dev.simulated_team.simulated.index;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class SimTags {
    private SimTags() {
    }

    public static final class Blocks {
        /** The handles a player holds a ship by. */
        public static final TagKey<Block> HANDLES = TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("simulated", "handles"));

        private Blocks() {
        }
    }
}
