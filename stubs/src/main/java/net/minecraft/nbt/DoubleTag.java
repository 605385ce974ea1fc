// Stand-in for Minecraft's DoubleTag: an NBT double (type id TAG_DOUBLE).
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) {
        this.data = data;
    }

    public static DoubleTag valueOf(double data) {
        // Gives a new tag on each call, where Minecraft reuses one shared tag for 0.0.
        return new DoubleTag(data);
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String toString() {
        return data + "d";
    }
}
