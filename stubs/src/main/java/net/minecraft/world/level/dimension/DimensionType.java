// Stand-in for Minecraft's DimensionType: the traits a dimension is built with; only the
// coordinate scale (blocks of the overworld per block of this dimension: 8 for the nether) and
// whether it has sky light.
package net.minecraft.world.level.dimension;

public record DimensionType(double coordinateScale, boolean hasSkyLight) {
}
