// Stand-in for Minecraft's Attributes: the vanilla attributes the code reads, the scale alone.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    private static final Attribute SCALE_ATTRIBUTE = new Attribute(1.0);

    /** The size of a living entity; 1.0 is its normal size. */
    public static final Holder<Attribute> SCALE = () -> SCALE_ATTRIBUTE;

    private Attributes() {}
}
