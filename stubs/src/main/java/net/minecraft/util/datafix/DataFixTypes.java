// Stand-in for Minecraft's DataFixTypes: the kind of data a saved file is upgraded as. The project
// names no kind (it passes null), so no constant is listed.
package net.minecraft.util.datafix;

public enum DataFixTypes {
}
