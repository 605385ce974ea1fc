// Stand-in for Minecraft's BuiltInRegistries: the block registry; a block registers itself when it
// is named (Block.named).
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Block> BLOCK = new DefaultedRegistry<>(() -> Blocks.AIR.getClass());

    private BuiltInRegistries() {
    }
}
