// Stand-in for Vista's Sable integration: the world chunk a block on a ship is carried to by the
// ship's pose; blocks not on a ship stay in their chunk, and a removed ship's blocks are nowhere.
package net.mehvahdjukaar.vista.integration.sable;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class SableCompat {
    private SableCompat() {
    }

    @Nullable
    public static ChunkPos projectChunkOutOfSubLevel(Level level, BlockPos pos) {
        SubLevel ship = Sable.HELPER.getContaining(level, pos);
        if (ship == null) {
            return new ChunkPos(pos);
        }
        if (ship.isRemoved()) {
            return null;
        }
        Vector3d world = ship.logicalPose().transformPosition(new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
        return new ChunkPos(BlockPos.containing(world.x, world.y, world.z));
    }
}
