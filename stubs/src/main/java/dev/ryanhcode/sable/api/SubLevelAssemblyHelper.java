// Stand-in for Sable's SubLevelAssemblyHelper: only its AssemblyTransform, the rigid block move
// applied while blocks are assembled into (or out of) a ship's plot.
package dev.ryanhcode.sable.api;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

public final class SubLevelAssemblyHelper {
    private SubLevelAssemblyHelper() {
    }

    /**
     * Moves the block at {@code origin} to {@code target}, turning everything about the vertical
     * axis by {@code rotation} (clockwise seen from above); block centres map onto block centres.
     */
    public record AssemblyTransform(BlockPos origin, BlockPos target, Rotation rotation) {
        public BlockPos apply(BlockPos pos) {
            int dx = pos.getX() - origin.getX();
            int dz = pos.getZ() - origin.getZ();
            int y = pos.getY() - origin.getY() + target.getY();
            return switch (rotation) {
                case NONE -> new BlockPos(target.getX() + dx, y, target.getZ() + dz);
                case CLOCKWISE_90 -> new BlockPos(target.getX() - dz, y, target.getZ() + dx);
                case CLOCKWISE_180 -> new BlockPos(target.getX() - dx, y, target.getZ() - dz);
                case COUNTERCLOCKWISE_90 -> new BlockPos(target.getX() + dz, y, target.getZ() - dx);
            };
        }

        public Vec3 apply(Vec3 pos) {
            double dx = pos.x - (origin.getX() + 0.5);
            double dz = pos.z - (origin.getZ() + 0.5);
            double y = pos.y - origin.getY() + target.getY();
            double cx = target.getX() + 0.5;
            double cz = target.getZ() + 0.5;
            return switch (rotation) {
                case NONE -> new Vec3(cx + dx, y, cz + dz);
                case CLOCKWISE_90 -> new Vec3(cx - dz, y, cz + dx);
                case CLOCKWISE_180 -> new Vec3(cx - dx, y, cz - dz);
                case COUNTERCLOCKWISE_90 -> new Vec3(cx + dz, y, cz - dx);
            };
        }
    }
}
