// Stand-in for Minecraft's DimensionType: the traits a dimension is built with; only the
// coordinate scale (blocks of the overworld per block of this dimension: 8 for the nether).
package net.minecraft.world.level.dimension;

public record DimensionType(double coordinateScale) {
}
