// Stand-in for Minecraft's Item: a kind of item, named.
package net.minecraft.world.item;

public class Item {
    /** The item of each block that has one (set by BlockItem). */
    static final java.util.Map<net.minecraft.world.level.block.Block, Item> BY_BLOCK = new java.util.HashMap<>();

    private String name = getClass().getSimpleName();

    public Item(Properties properties) {
    }

    /** Using the item on a block; a plain item does nothing. */
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** The block's item, air when it has none. */
    public static Item byBlock(net.minecraft.world.level.block.Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    public Item named(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class Properties {
    }
}
