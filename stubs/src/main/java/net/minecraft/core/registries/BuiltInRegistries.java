// Stand-in for Minecraft's BuiltInRegistries: the block registry, where a block registers itself
// when it is named (Block.named), and the item registry (Items), air for an unknown id.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Block> BLOCK = new DefaultedRegistry<>(() -> Blocks.AIR.getClass());
    public static final DefaultedRegistry<Item> ITEM = new DefaultedRegistry<>(() -> Items.AIR.getClass(), () -> Items.AIR);

    private BuiltInRegistries() {
    }
}
