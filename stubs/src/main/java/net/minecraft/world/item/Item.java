// Stand-in for Minecraft's Item: a kind of item, named.
package net.minecraft.world.item;

public class Item {
    private String name = getClass().getSimpleName();

    public Item(Properties properties) {
    }

    /** Using the item on a block; a plain item does nothing. */
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return net.minecraft.world.InteractionResult.PASS;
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
