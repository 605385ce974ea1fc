// Stand-in for Minecraft's BlockAndTintGetter: blocks that can be read for drawing.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
