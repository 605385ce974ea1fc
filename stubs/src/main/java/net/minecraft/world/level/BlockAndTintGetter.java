// Stand-in for Minecraft's BlockAndTintGetter: blocks that can be read for drawing.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
    /** How much a face is darkened by its direction, as the overworld's sky shades it. */
    default float getShade(net.minecraft.core.Direction direction, boolean shade) {
        if (!shade) {
            return 1f;
        }
        return switch (direction) {
            case DOWN -> 0.5f;
            case UP -> 1f;
            case NORTH, SOUTH -> 0.8f;
            case WEST, EAST -> 0.6f;
        };
    }
}
