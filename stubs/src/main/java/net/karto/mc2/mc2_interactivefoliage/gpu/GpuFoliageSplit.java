// Stand-in for Interactive Foliage's split between the chunk mesh and its GPU path: a block that
// is not air is left to the GPU (drawn by the foliage renderer, not meshed), and swapped meshes
// are counted.
package net.karto.mc2.mc2_interactivefoliage.gpu;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public final class GpuFoliageSplit {
    private static int meshSwaps;

    private GpuFoliageSplit() {
    }

    public static boolean leaveToGpu(BlockAndTintGetter world, BlockPos pos) {
        return !world.getBlockState(pos).isAir();
    }

    public static void onChunkMeshSwapped(int x, int y, int z) {
        meshSwaps++;
    }

    public static int meshSwaps() {
        return meshSwaps;
    }
}
