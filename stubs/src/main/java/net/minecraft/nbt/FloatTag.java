// Stand-in for Minecraft's FloatTag: an NBT float (type id TAG_FLOAT).
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) {
        this.data = data;
    }

    public static FloatTag valueOf(float data) {
        // Gives a new tag on each call, where Minecraft reuses one shared tag for 0.0F.
        return new FloatTag(data);
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String toString() {
        return data + "f";
    }
}
