// Stand-in for Minecraft's ItemStack: a count of one item. A stack with no item or a count of 0
// or less is empty.
package net.minecraft.world.item;

import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    @Nullable
    private final Item item;
    private int count;

    public ItemStack(@Nullable Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public ItemStack(Item item) {
        this(item, 1);
    }

    public boolean isEmpty() {
        // Unlike Minecraft, a stack holding the air item still counts as non-empty here.
        return item == null || count <= 0;
    }

    @Nullable
    public Item getItem() {
        // Empty stacks give null here rather than Minecraft's air item.
        return isEmpty() ? null : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    public ItemStack copyWithCount(int count) {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return isEmpty() ? net.minecraft.world.InteractionResult.PASS : item.useOn(context);
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    /** Same item and count. */
    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getItem() == b.getItem() && a.getCount() == b.getCount();
    }

    @Override
    public String toString() {
        return getCount() + " " + (isEmpty() ? "air" : item);
    }
}
