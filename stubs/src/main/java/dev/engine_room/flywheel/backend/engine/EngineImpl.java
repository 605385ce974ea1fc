// Stand-in for Flywheel's EngineImpl: the engine of Flywheel's own backends. Its render origin
// follows the camera once the camera is more than ORIGIN_RANGE blocks from it on an axis, so
// instances stay near the origin. Drawing is plain.
package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.api.backend.Engine;

import net.minecraft.client.Camera;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

public class EngineImpl implements Engine {
    public static final int ORIGIN_RANGE = 32;

    private Vec3i renderOrigin = Vec3i.ZERO;

    @Override
    public Vec3i renderOrigin() {
        return renderOrigin;
    }

    @Override
    public boolean updateRenderOrigin(Camera camera) {
        BlockPos at = BlockPos.containing(camera.getPosition());
        if (Math.abs(at.getX() - renderOrigin.getX()) <= ORIGIN_RANGE
            && Math.abs(at.getY() - renderOrigin.getY()) <= ORIGIN_RANGE
            && Math.abs(at.getZ() - renderOrigin.getZ()) <= ORIGIN_RANGE) {
            return false;
        }
        renderOrigin = at;
        return true;
    }
}
