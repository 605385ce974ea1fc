// Stand-in for Sable's companion that Sable.HELPER is: look-ups over the ships the level's
// container holds.
package dev.ryanhcode.sable;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class ActiveSableCompanion {
    ActiveSableCompanion() {
    }

    /** The ship whose plot holds the entity's block position, or null. */
    @Nullable
    public SubLevel getContaining(net.minecraft.world.entity.Entity entity) {
        return getContaining(entity.level(), entity.blockPosition());
    }

    /** The ship carrying the entity: the one it last landed on, else the one whose plot holds it, or null. */
    @Nullable
    public SubLevel getTrackingSubLevel(net.minecraft.world.entity.Entity entity) {
        SubLevel tracking = entity.sable$getTrackingSubLevel();
        return tracking != null ? tracking : getContaining(entity);
    }

    /** The ship of the client's level whose plot holds the position, or null. */
    @Nullable
    public dev.ryanhcode.sable.sublevel.ClientSubLevel getContainingClient(Vec3 pos) {
        Level level = net.minecraft.client.Minecraft.getInstance().level;
        return level != null && getContaining(level, pos) instanceof dev.ryanhcode.sable.sublevel.ClientSubLevel ship ? ship : null;
    }

    /** The ship whose plot holds the block entity, or null. */
    @Nullable
    public SubLevel getContaining(net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
        return getContaining(blockEntity.getLevel(), blockEntity.getBlockPos());
    }

    /** The ship whose plot holds the block, or null. */
    @Nullable
    public SubLevel getContaining(Level level, BlockPos pos) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel.plotContains(pos.getX() >> 4, pos.getZ() >> 4)) {
                return subLevel;
            }
        }
        return null;
    }

    /** The entity's eye in the world at the partial tick (carried by its ship in Sable; the stand-in's entities stand in the world). */
    public Vec3 getEyePositionInterpolated(net.minecraft.world.entity.Entity entity, float partialTick) {
        return entity.getEyePosition(partialTick);
    }

    /** The ship whose plot holds the point, or null. */
    @Nullable
    public SubLevel getContaining(Level level, Vec3 pos) {
        return getContaining(level, BlockPos.containing(pos.x, pos.y, pos.z));
    }

    /** The squared distance of two points in world space, each mapped out of the ship holding it. */
    public double distanceSquaredWithSubLevels(Level level, net.minecraft.core.Position a, net.minecraft.core.Position b) {
        return toWorld(level, new Vec3(a.x(), a.y(), a.z())).distanceToSqr(toWorld(level, new Vec3(b.x(), b.y(), b.z())));
    }

    /** The ship whose plot holds the point, or null. */
    @Nullable
    public SubLevel getContaining(Level level, Vector3dc pos) {
        return getContaining(level, BlockPos.containing(pos.x(), pos.y(), pos.z()));
    }

    /** A plot point to the world where its ship shows it; other points are returned as they are. */
    public Vec3 projectOutOfSubLevel(Level level, Vec3 pos) {
        return toWorld(level, pos);
    }

    /** The same in place for a JOML point. */
    public Vector3d projectOutOfSubLevel(Level level, Vector3d pos) {
        SubLevel ship = getContaining(level, pos);
        return ship == null ? pos : ship.logicalPose().transformPosition(pos);
    }

    /**
     * The world velocity, in blocks a second, of the plot point: how far its ship carried it
     * over the last tick (from its last pose to its pose now), times 20; zero outside ships.
     */
    public Vector3d getVelocity(Level level, Vector3dc plotPoint, Vector3d dest) {
        SubLevel ship = getContaining(level, plotPoint);
        if (ship == null) {
            return dest.zero();
        }
        Vector3d now = ship.logicalPose().transformPosition(new Vector3d(plotPoint));
        Vector3d before = ship.lastPose().transformPosition(new Vector3d(plotPoint));
        return dest.set(now).sub(before).mul(20);
    }

    private Vec3 toWorld(Level level, Vec3 pos) {
        SubLevel ship = getContaining(level, pos);
        return ship == null ? pos : ship.logicalPose().transformPosition(pos);
    }

    /** The level's ships whose world bounds overlap the box. */
    public Iterable<SubLevel> getAllIntersecting(Level level, BoundingBox3dc box) {
        List<SubLevel> found = new ArrayList<>();
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null) {
            for (SubLevel subLevel : container.getAllSubLevels()) {
                if (subLevel.boundingBox().intersects(box)) {
                    found.add(subLevel);
                }
            }
        }
        return found;
    }
}
