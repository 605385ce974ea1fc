// Stand-in for Minecraft's StringRepresentable: an enum value with its lower-case save name.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
