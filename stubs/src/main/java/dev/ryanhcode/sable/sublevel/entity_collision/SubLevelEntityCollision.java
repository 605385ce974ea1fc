// Stand-in for Sable's SubLevelEntityCollision: an entity's move collides with the blocks of the
// ships around it. For each ship whose bounds the swept box meets, the entity's box is taken into
// the ship's plot (the move starts at the ship's last pose and ends at its logical pose), the
// plot's cells there are read through a LevelAccelerator, and the motion is cut against their
// collision boxes axis by axis (the plot's Y, then X, then Z); what is kept goes back to the world.
// A ship that stops a downward move is the entity's tracking sub-level.
package dev.ryanhcode.sable.sublevel.entity_collision;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.math.LevelReusedVectors;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.voxel_shape_iteration.FastVoxelShapeIterable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.util.LevelAccelerator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SubLevelEntityCollision {
    private static final double EPSILON = 1.0E-7;

    private SubLevelEntityCollision() {
    }

    /** What a collide call leaves of the motion, and what stopped it. */
    public static class CollisionInfo {
        public Vec3 motion = Vec3.ZERO;
        public boolean verticalCollision;
        public boolean verticalCollisionBelow;
        @Nullable
        public SubLevel trackingSubLevel;
    }

    public static CollisionInfo collide(Entity entity, Vec3 collisionMotion, Vec3 velocityMotion, LevelReusedVectors sink) {
        CollisionInfo info = new CollisionInfo();
        AABB box = entity.getBoundingBox();
        Vec3 centre = box.getCenter();
        Vec3 motion = collisionMotion;
        LevelAccelerator accelerator = new LevelAccelerator(entity.level());
        for (SubLevel ship : Sable.HELPER.getAllIntersecting(entity.level(), new BoundingBox3d(box.expandTowards(motion)))) {
            Pose3d pose = ship.logicalPose();
            Pose3dc last = ship.lastPose();
            Vector3d start = last.transformPositionInverse(sink.start.set(centre.x, centre.y, centre.z));
            Vector3d end = pose.transformPositionInverse(sink.end.set(centre.x + motion.x, centre.y + motion.y, centre.z + motion.z));
            double[] step = {end.x - start.x, end.y - start.y, end.z - start.z};
            AABB local = inPlot(box, last);
            List<AABB> solids = solids(entity, local.expandTowards(step[0], step[1], step[2]), pose, accelerator,
                new Vector3d(step[0], step[1], step[2]), sink);
            double[] kept = cut(local, step, solids);
            if (kept[0] == step[0] && kept[1] == step[1] && kept[2] == step[2]) {
                continue;
            }
            Vec3 out = pose.transformPosition(new Vec3(start.x + kept[0], start.y + kept[1], start.z + kept[2]));
            Vec3 cutMotion = out.subtract(centre);
            if (kept[1] != step[1]) {
                info.verticalCollision = true;
                if (step[1] < 0) {
                    info.verticalCollisionBelow = true;
                    info.trackingSubLevel = ship;
                }
            }
            motion = cutMotion;
        }
        info.motion = motion;
        return info;
    }

    /** The world box around the corners of the entity's box, taken into the plot the pose shows. */
    private static AABB inPlot(AABB box, Pose3dc pose) {
        AABB local = null;
        for (int corner = 0; corner < 8; corner++) {
            Vec3 p = pose.transformPositionInverse(new Vec3((corner & 1) == 0 ? box.minX : box.maxX,
                (corner & 2) == 0 ? box.minY : box.maxY, (corner & 4) == 0 ? box.minZ : box.maxZ));
            AABB point = new AABB(p, p);
            local = local == null ? point : local.minmax(point);
        }
        return local;
    }

    /** The collision boxes of the plot's cells in the area, in plot coordinates. */
    private static List<AABB> solids(Entity entity, AABB area, Pose3dc pose, LevelAccelerator accelerator,
                                     Vector3dc localMotion, LevelReusedVectors sink) {
        List<AABB> solids = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(area.minX, area.minY, area.minZ),
            BlockPos.containing(area.maxX, area.maxY, area.maxZ))) {
            BlockState state = accelerator.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            VoxelShape shape = getSubLevelEntityCollisionShape(entity, localMotion, pose, state, accelerator, pos, sink);
            Iterator<BoundingBox3dc> boxes = ((FastVoxelShapeIterable) shape).sable$allBoxes();
            while (boxes.hasNext()) {
                BoundingBox3dc b = boxes.next();
                solids.add(new AABB(pos.getX() + b.minX(), pos.getY() + b.minY(), pos.getZ() + b.minZ(),
                    pos.getX() + b.maxX(), pos.getY() + b.maxY(), pos.getZ() + b.maxZ()));
            }
        }
        return solids;
    }

    /** The block's collision shape for the entity, read through the accelerator. */
    public static VoxelShape getSubLevelEntityCollisionShape(Entity entity, Vector3dc localMotion, Pose3dc pose, BlockState state,
                                                             LevelAccelerator accelerator, BlockPos pos, LevelReusedVectors sink) {
        return state.getCollisionShape(accelerator, pos);
    }

    /** The step the box can take before it runs into the solids, axis by axis: Y, X, Z. */
    private static double[] cut(AABB box, double[] step, List<AABB> solids) {
        double[] kept = step.clone();
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        for (int axis : new int[] {1, 0, 2}) {
            for (AABB solid : solids) {
                double[] sMin = {solid.minX, solid.minY, solid.minZ};
                double[] sMax = {solid.maxX, solid.maxY, solid.maxZ};
                int a = (axis + 1) % 3;
                int b = (axis + 2) % 3;
                if (sMax[a] <= min[a] + EPSILON || sMin[a] >= max[a] - EPSILON
                    || sMax[b] <= min[b] + EPSILON || sMin[b] >= max[b] - EPSILON) {
                    continue;
                }
                if (kept[axis] > 0 && sMin[axis] >= max[axis] - EPSILON) {
                    kept[axis] = Math.min(kept[axis], sMin[axis] - max[axis]);
                } else if (kept[axis] < 0 && sMax[axis] <= min[axis] + EPSILON) {
                    kept[axis] = Math.max(kept[axis], sMax[axis] - min[axis]);
                }
            }
            min[axis] += kept[axis];
            max[axis] += kept[axis];
        }
        return kept;
    }
}
