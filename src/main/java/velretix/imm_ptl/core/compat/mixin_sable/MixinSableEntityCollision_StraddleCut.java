/*
 * Extends Sable's entity-versus-sub-level collision so ships shown through portals or projected
 * into this level collide at their mapped poses, with block shapes trimmed by planes. The collide
 * method is wrapped in a fixed order. At entry, per-thread state is reset and the colliding
 * portals are recorded. The ship query is then widened with projected and behind-portal ships.
 * Each logicalPose call sets the FarHalf for that ship, and every block read sets a Crossing. The
 * next allBoxes call uses that Crossing to trim the shapes. All state lives in ThreadLocals that
 * the HEAD and RETURN hooks clear, so the block read and the shape iteration must run on the same
 * thread and in that order.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.ryanhcode.sable.ActiveSableCompanion;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.math.LevelReusedVectors;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinhelpers.CanFallAtleastHelper;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.mixinterface.voxel_shape_iteration.FastVoxelShapeIterable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.util.LevelAccelerator;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleCut;
import velretix.imm_ptl.core.ducks.IEEntity;
import velretix.imm_ptl.core.portal.Portal;

// Straddle cut in Sable entity collision: sub-levels projected through portals take part
// in collision at their mapped pose, and block shapes are trimmed against the straddle
// and portal planes so only the kept half of each cell collides.
@Mixin(value = SubLevelEntityCollision.class, remap = false)
public class MixinSableEntityCollision_StraddleCut {
    /**
     * Per-ship state for the ship whose pose was asked for last: its projection, the pose it
     * collides at, an accelerator over the ship's own level, and its trimming planes in local
     * space. behind is null for a plain projection and is the portal the ship was seen through
     * otherwise. The pose, lastPose, block and shape wrappers all read it.
     */
    @Unique
    private record FarHalf(
        IPStraddleCut.Projection projection, Pose3d mappedPose, LevelAccelerator accelerator,
        List<double[]> localPlanes, @Nullable Portal behind
    ) {
    }

    /**
     * Projection plus the colliding portal it resolves to.
     */
    @Unique
    private record Behind(IPStraddleCut.Projection projection, Portal portal) {
    }

    // state of the current collide call, kept per thread
    @Unique
    private static final ThreadLocal<FarHalf> ip_current = new ThreadLocal<>();
    // far-side ships seen behind a colliding portal in the current collide call, keyed by ship
    @Unique
    private static final ThreadLocal<IdentityHashMap<SubLevel, Behind>> ip_behind =
        ThreadLocal.withInitial(IdentityHashMap::new);

    /**
     * probed cell's position and the planes to trim its shape by, handed to sable's
     * voxel iterator via a ThreadLocal (both run on the same thread).
     */
    @Unique
    private record Crossing(BlockPos pos, List<double[]> planes) {
    }

    /**
     * Set by ip_straddleBlocks for each non-air cell it classifies, and cleared by ip_trimAtPlane
     * as soon as it is used, so it trims only the first shape iterated after that block read.
     */
    @Unique
    private static final ThreadLocal<Crossing> ip_crossing = new ThreadLocal<>();
    // portals the entity is currently colliding through
    @Unique
    private static final ThreadLocal<List<Portal>> ip_portals = ThreadLocal.withInitial(List::of);
    /**
     * Cache of source-side planes for each ship, filled lazily by ip_sourcePlanes and emptied at
     * collide entry and return, so each ship's planes are computed at most once per call.
     */
    @Unique
    private static final ThreadLocal<IdentityHashMap<SubLevel, List<double[]>>> ip_sourcePlanes =
        ThreadLocal.withInitial(IdentityHashMap::new);

    // how far below the feet a far-half floor still counts as support
    @Unique
    private static final double IP_FEET_REACH = 0.1;

    // clean slate at method entry: a stale far-half from a prior collide or one that
    // bailed before the wrappers must not leak through
    @Inject(method = "collide", at = @At("HEAD"), require = 0)
    private static void ip_dropForeignTracking(
        Entity entity, Vec3 collisionMotion, Vec3 velocityMotion, LevelReusedVectors sink,
        CallbackInfoReturnable<SubLevelEntityCollision.CollisionInfo> cir
    ) {
        ip_current.remove();
        ip_crossing.remove();
        ip_sourcePlanes.get().clear();
        ip_behind.get().clear();

        // remember the portals the entity collides through for this call
        var portalCollision = ((IEEntity) entity).ip_getPortalCollisionHandler();
        // Takes a snapshot copy of the colliding portals, so the list stays fixed for the rest of
        // this call; it is empty when there is no handler or no collision entry.
        ip_portals.set(portalCollision != null && portalCollision.hasCollisionEntry()
            ? List.copyOf(portalCollision.getCollidingPortals()) : List.of());

        // a tracking sub-level from another level lives in a different coordinate space
        // and must not be used for this entity
        var tracking = dev.ryanhcode.sable.Sable.HELPER.getTrackingSubLevel(entity);
        if (tracking != null && tracking.getLevel() != entity.level()) {
            ((EntityMovementExtension) entity).sable$setTrackingSubLevel(null);
        }
    }

    // a server player standing on a projected far half has no local blocks below, so
    // ground it when a support lies within reach under the feet: keep horizontal motion,
    // stop downward motion and skip the regular collide.
    @Inject(method = "collide", at = @At("HEAD"), cancellable = true, require = 0)
    private static void ip_serverPlayerStandsOnFarHalf(
        Entity entity, Vec3 collisionMotion, Vec3 velocityMotion, LevelReusedVectors sink,
        CallbackInfoReturnable<SubLevelEntityCollision.CollisionInfo> cir
    ) {
        // Only server players that no sub-level is tracking take this shortcut; every other entity
        // runs the regular collide.
        if (!(entity instanceof ServerPlayer) || Sable.HELPER.getTrackingSubLevel(entity) != null) {
            return;
        }
        var projections = IPStraddleCut.projectionsInto(entity.level());
        if (projections.isEmpty()) {
            return;
        }
        AABB box = entity.getBoundingBox();
        // A thin slab just under the bounding box. For example, with minY 64.0 it spans Y 63.9 to
        // 64.0 over the full footprint.
        AABB feet = new AABB(
            box.minX, box.minY - IP_FEET_REACH, box.minZ,
            box.maxX, box.minY, box.maxZ
        );
        boolean near = false;
        for (var p : projections) {
            near |= p.mappedBounds().intersects(feet);
        }
        // Grounding needs both some projection's mapped bounds touching the slab and a non-null
        // result from canFallAtleastWithSubLevels; otherwise the normal collide runs.
        if (!near || CanFallAtleastHelper.canFallAtleastWithSubLevels(entity.level(), feet) == null) {
            return;
        }
        // keep horizontal motion, zero the downward part, and mark the entity on ground
        // with no downward velocity left
        var info = new SubLevelEntityCollision.CollisionInfo();
        boolean falling = collisionMotion.y < 0.0; // only a downward step hits the floor
        // For example, motion (0.2, -0.08, 0.1) becomes (0.2, 0, 0.1) with both vertical flags
        // set. A jump motion (0, 0.42, 0) passes through unchanged with the flags false.
        info.motion = falling ? new Vec3(collisionMotion.x, 0.0, collisionMotion.z) : collisionMotion;
        info.verticalCollision = falling;
        info.verticalCollisionBelow = falling;
        entity.setOnGround(true);
        // Only downward velocity is cleared, so the horizontal velocity and any upward velocity
        // are kept.
        if (entity.getDeltaMovement().y < 0.0) {
            entity.setDeltaMovement(entity.getDeltaMovement().multiply(1.0, 0.0, 1.0));
        }
        cir.setReturnValue(info);
    }

    // reset the far-side state and drop a tracking sub-level from another level from the
    // returned collision info as soon as collide returns.
    @Inject(method = "collide", at = @At("RETURN"), require = 0)
    private static void ip_noForeignTracking(
        Entity entity, Vec3 collisionMotion, Vec3 velocityMotion, LevelReusedVectors sink,
        CallbackInfoReturnable<SubLevelEntityCollision.CollisionInfo> cir
    ) {
        ip_current.remove();
        ip_crossing.remove();
        ip_sourcePlanes.get().clear();
        ip_behind.get().clear();
        // Unlike the HEAD hook, which only overwrites the portal list, this also removes it, so no
        // portal list survives into a later collide call on this thread.
        ip_portals.remove();
        // a tracking sub-level in another level is foreign to this entity
        var info = cir.getReturnValue();
        if (info != null && info.trackingSubLevel != null
            && info.trackingSubLevel.getLevel() != entity.level()) {
            info.trackingSubLevel = null;
        }
    }

    // add the far-side ships whose bounds intersect the collision area
    @WrapOperation(
        method = "collide",
        at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/ActiveSableCompanion;getAllIntersecting(Lnet/minecraft/world/level/Level;Ldev/ryanhcode/sable/companion/math/BoundingBox3dc;)Ljava/lang/Iterable;"),
        require = 0
    )
    private static Iterable<SubLevel> ip_addFarHalves(
        ActiveSableCompanion helper, Level level, BoundingBox3dc bounds,
        Operation<Iterable<SubLevel>> original
    ) {
        // The level's own intersecting ships come first; projected and behind-portal ships are
        // appended without duplicates, using linear contains checks.
        Iterable<SubLevel> own = original.call(helper, level, bounds);
        var projections = IPStraddleCut.projectionsInto(level);
        var portals = ip_portals.get();
        // colliding portals may bring ships behind them even without projections, so they count too
        if (projections.isEmpty() && portals.isEmpty()) {
            return own;
        }
        // Sable's bounds are copied into an AABB so they can be tested against the projections'
        // mapped bounds.
        AABB box = new AABB(
            bounds.minX(), bounds.minY(), bounds.minZ(),
            bounds.maxX(), bounds.maxY(), bounds.maxZ()
        );
        List<SubLevel> all = new ArrayList<>();
        own.forEach(all::add);
        for (var projection : projections) {
            if (all.contains(projection.ship()) || !projection.mappedBounds().intersects(box)) {
                continue;
            }
            all.add(projection.ship());
        }
        // add ships seen behind the colliding portals and remember the portal each one
        // was found through, so blocks beside its opening can read as air
        if (!portals.isEmpty()) {
            var behind = ip_behind.get();
            // For each ship, the first behind-portal projection wins; later hits for the same ship
            // are skipped by containsKey.
            for (var projection : IPStraddleCut.behindPortals(level, portals, box)) {
                if (behind.containsKey(projection.ship())) {
                    continue;
                }
                // The projection names its portal by UUID. When no colliding portal matches, no
                // Behind entry is stored, so the ship is still listed but ip_mapLogicalPose treats
                // it as a plain projection or leaves it unmapped.
                for (var portal : portals) {
                    if (portal.getUUID().equals(projection.portal())) {
                        behind.put(projection.ship(), new Behind(projection, portal));
                        break;
                    }
                }
                if (!all.contains(projection.ship())) {
                    all.add(projection.ship());
                }
            }
        }
        return all;
    }

    @WrapOperation(
        method = "collide",
        at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/sublevel/SubLevel;logicalPose()Ldev/ryanhcode/sable/companion/math/Pose3d;"),
        require = 0
    )
    private static Pose3d ip_mapLogicalPose(
        SubLevel ship, Operation<Pose3d> original, @Local(argsOnly = true) Entity entity
    ) {
        Pose3d logical = original.call(ship);
        // A ship in the entity's own level gets neither a projection nor a behind entry, so it
        // falls to the branch that clears ip_current and returns the pose unchanged.
        var projection = ship.getLevel() == entity.level() ? null
            : IPStraddleCut.projectionNear(entity.level(), ship, entity.getBoundingBox());
        var behind = ship.getLevel() == entity.level() ? null : ip_behind.get().get(ship);
        // a ship seen behind a portal collides at its mapped pose, cut by its source planes
        // plus the behind projection's plane. When the behind projection lies on the same
        // plane as the far-half projection, no planes are used.
        if (behind != null) {
            // The behind-portal case wins over a plain projection of the same ship.
            Pose3d mappedBehind = behind.projection().map().mapPose(logical);
            List<double[]> planes;
            // When the two cuts lie on one plane, they would trim away both sides. The list stays
            // empty, although ip_straddleBlocks may still add planes from other colliding portals.
            if (projection != null && ip_samePlane(projection, behind.projection())) {
                planes = List.of();
            } else {
                // A fresh ArrayList is made because the behind plane is appended, which leaves the
                // list returned by sourceLocalPlanes unmodified.
                planes = new ArrayList<>(IPStraddleCut.sourceLocalPlanes(ship.getLevel(), ship, logical));
                planes.add(behind.projection().localPlane(mappedBehind));
            }
            ip_current.set(new FarHalf(
                behind.projection(), mappedBehind,
                new LevelAccelerator(ship.getLevel()),
                planes, behind.portal()
            ));
            return mappedBehind;
        }
        if (projection == null) {
            ip_current.remove();
            return logical;
        }
        Pose3d mapped = projection.map().mapPose(logical);
        // A plain projection is trimmed only by its own keep plane, taken in the mapped frame. Its
        // behind field is null, so the beside-opening air rule never applies to it.
        ip_current.set(new FarHalf(
            projection, mapped, new LevelAccelerator(ship.getLevel()),
            List.of(projection.localPlane(mapped)), null
        ));
        return mapped;
    }

    /**
     * For example, keep normals (0,0,1) and (0,0,-1) have a dot product of -1. For keep points
     * (5,64,10) and (3,70,10), the difference (2,-6,0) projected on the behind normal is 0. Both
     * tests pass, so the planes count as the same. The -0.99999 bound allows roughly a quarter
     * degree of tilt.
     */
    @Unique
    private static boolean ip_samePlane(IPStraddleCut.Projection farHalf, IPStraddleCut.Projection behind) {
        // opposite keep-sides *and* the same keep plane
        return farHalf.keepNormal().dot(behind.keepNormal()) < -0.99999
            && Math.abs(behind.keepNormal().dot(
            farHalf.keepPoint().subtract(behind.keepPoint()))) < 1.0e-3;
    }

    // swept motion over a far-side ship starts from its mapped last pose -- otherwise
    // the step is measured across the gap between the two frames
    @WrapOperation(
        method = "collide",
        at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/sublevel/SubLevel;lastPose()Ldev/ryanhcode/sable/companion/math/Pose3dc;"),
        require = 0
    )
    private static Pose3dc ip_mapLastPose(SubLevel ship, Operation<Pose3dc> original) {
        Pose3dc last = original.call(ship);
        var far = ip_current.get();
        // The last pose is mapped only when the current FarHalf belongs to this ship, using the
        // same map as the logical pose, so the swept step is measured within one frame.
        return far != null && far.projection().ship() == ship
            ? far.projection().map().mapPose(last) : last;
    }

    // read blocks of a far-side ship from its own level and classify every solid cell
    // against the planes, setting the crossing state the voxel iterator trims by.
    @WrapOperation(
        method = "*",
        at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/util/LevelAccelerator;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"),
        require = 0
    )
    private static BlockState ip_straddleBlocks(
        LevelAccelerator accelerator, BlockPos pos, Operation<BlockState> original
    ) {
        // The previous cell's crossing is dropped first, so a cell that ends with no planes is
        // never trimmed by stale planes.
        ip_crossing.remove();
        var far = ip_current.get();
        BlockState state;
        List<double[]> planes;
        if (far != null) {
            // On the far side, the passed accelerator is ignored and the block is read from the
            // ship's own level; the planes are the shared FarHalf list.
            state = far.accelerator().getBlockState(pos);
            planes = far.localPlanes();
        } else {
            state = original.call(accelerator, pos);
            // For a cell in this level, the planes are the source-side planes of whichever ship's
            // plot holds it, or empty when none does.
            planes = ip_sourcePlanes(((IPLevelAcceleratorAccessor) accelerator).ip_getLevel(), pos);
        }
        // air has nothing to trim
        if (state.isAir()) {
            return state;
        }
        // cells behind a behind-portal's plane but outside its opening read as air
        if (far != null && far.behind() != null
            && ip_besideOpening(far.behind(), far.mappedPose(), pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        // add the planes of colliding portals near the cell
        var portals = ip_portals.get();
        if (!portals.isEmpty()) {
            // The portal test runs in world space. Far cells use the mapped pose, and local cells
            // use the logical pose of the plot's ship. A null pose, meaning the cell is in no
            // plot, skips the portal planes.
            Pose3dc pose = far != null ? far.mappedPose()
                : ip_shipPose(((IPLevelAcceleratorAccessor) accelerator).ip_getLevel(), pos);
            if (pose != null) {
                planes = ip_withPortalPlanes(planes, portals, pose, pos, far == null ? null : far.behind());
            }
        }
        if (planes.isEmpty()) {
            return state;
        }
        // When classify yields null or the CUT marker, the crossing carries every plane; otherwise
        // it carries the list classify returned. The position is stored as an immutable copy so it
        // stays fixed until trimming.
        List<double[]> kept = IPStraddleCut.classify(planes, pos);
        ip_crossing.set(kept == null || kept == IPStraddleCut.CUT
            ? new Crossing(pos.immutable(), planes) : new Crossing(pos.immutable(), kept));
        return state;
    }

    @Unique
    private static boolean ip_besideOpening(Portal portal, Pose3dc pose, BlockPos pos) {
        // The cell centre is measured from the portal origin in world space. It reads as beside
        // the opening when it is on the back side and lies more than half the size plus 0.5 out
        // along W or H. For example, with width 4, a centre at W 3.0 and normal -2.0 qualifies,
        // since 3.0 is greater than 2.5.
        Vec3 rel = pose.transformPosition(Vec3.atCenterOf(pos)).subtract(portal.getOriginPos());
        return rel.dot(portal.getNormal()) < 0.0
            && (Math.abs(rel.dot(portal.getAxisW())) > portal.getWidth() * 0.5 + 0.5
            || Math.abs(rel.dot(portal.getAxisH())) > portal.getHeight() * 0.5 + 0.5);
    }

    // source-side straddle planes of the sub-level whose plot contains the cell, cached per collide call
    @Unique
    private static List<double[]> ip_sourcePlanes(Level level, BlockPos pos) {
        // Levels with no source-side straddles skip the plot lookup entirely.
        if (!IPStraddleCut.anyFrom(level)) {
            return List.of();
        }
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        LevelPlot plot = container == null ? null : container.getPlot(new ChunkPos(pos));
        SubLevel ship = plot == null ? null : plot.getSubLevel();
        if (ship == null) {
            return List.of();
        }
        // The planes are computed once per ship from its logical pose and then reused for every
        // later cell of that ship in this collide call.
        return ip_sourcePlanes.get().computeIfAbsent(
            ship, s -> IPStraddleCut.sourceLocalPlanes(level, s, s.logicalPose())
        );
    }

    // logical pose of the sub-level whose plot contains the cell, or null if there is none
    @Unique
    @Nullable
    private static Pose3dc ip_shipPose(Level level, BlockPos pos) {
        // Same plot-to-ship lookup as ip_sourcePlanes, returning the unmapped logical pose.
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        LevelPlot plot = container == null ? null : container.getPlot(new ChunkPos(pos));
        SubLevel ship = plot == null ? null : plot.getSubLevel();
        return ship == null ? null : ship.logicalPose();
    }

    // append the local-space plane of each colliding portal whose opening the cell lies in,
    // from 1 block in front of the portal to 10 blocks behind it. Returns the given list
    // unchanged when no plane is added.
    @Unique
    private static List<double[]> ip_withPortalPlanes(
        List<double[]> planes, List<Portal> portals, Pose3dc pose, BlockPos pos, @Nullable Portal seenThrough
    ) {
        // Copy-on-write: the result aliases the input until the first plane is added, so a FarHalf
        // list or a cached source list is never mutated.
        List<double[]> result = planes;
        Vec3 center = pose.transformPosition(Vec3.atCenterOf(pos));
        for (var portal : portals) {
            // the portal the far ship is seen through does not cut it
            if (portal == seenThrough) {
                continue;
            }
            // Signed distance from the cell centre to the portal plane, positive on the normal
            // side. A centre 0.5 in front is kept, and one 12 behind is skipped.
            double distanceToPlane = center.subtract(portal.getOriginPos()).dot(portal.getNormal());
            if (distanceToPlane > 1.0 || distanceToPlane < -10.0) {
                continue; // too far in front of or behind the portal
            }
            Vec3 relative = center.subtract(portal.getOriginPos());
            // Uses the same half-block margin as ip_besideOpening, so edge cells whose centres sit
            // just past the opening still count as inside.
            if (Math.abs(relative.dot(portal.getAxisW())) > portal.getWidth() * 0.5 + 0.5
                || Math.abs(relative.dot(portal.getAxisH())) > portal.getHeight() * 0.5 + 0.5) {
                continue; // outside the opening
            }
            if (result == planes) {
                result = new ArrayList<>(planes);
            }
            // The world-space portal plane is converted into the ship-local frame given by the
            // pose, matching the other planes in the list.
            result.add(IPStraddleCut.toLocal(pose, portal.getOriginPos(), portal.getNormal()));
        }
        return result;
    }

    @WrapOperation(
        method = "*",
        at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/mixinterface/voxel_shape_iteration/FastVoxelShapeIterable;sable$allBoxes()Ljava/util/Iterator;"),
        require = 0
    )
    private static Iterator<BoundingBox3dc> ip_trimAtPlane(
        FastVoxelShapeIterable shape, Operation<Iterator<BoundingBox3dc>> original
    ) {
        // The original iterator is always built; it is replaced only when a crossing is pending.
        Iterator<BoundingBox3dc> boxes = original.call(shape);
        Crossing crossing = ip_crossing.get();
        if (crossing == null) {
            return boxes;
        }
        // The crossing is consumed before trimming, so it applies to exactly one shape.
        ip_crossing.remove();
        List<BoundingBox3dc> trimmed = new ArrayList<>();
        while (boxes.hasNext()) {
            BoundingBox3dc box = boxes.next();
            // A box trimmed to nothing is dropped. If every box is dropped, the cell yields an
            // empty iterator and does not collide.
            BoundingBox3d kept = ip_trim(box, crossing);
            if (kept != null) {
                trimmed.add(kept);
            }
        }
        return trimmed.iterator();
    }

    // shrink the box to the portion kept by the crossing's planes, dropping it when nothing is kept.
    @Unique
    @Nullable
    private static BoundingBox3d ip_trim(BoundingBox3dc box, Crossing crossing) {
        double[] min = {box.minX(), box.minY(), box.minZ()};
        double[] max = {box.maxX(), box.maxY(), box.maxZ()};
        // trimBox shrinks the min and max arrays in place and returns false when no part of the
        // box is kept.
        if (!IPStraddleCut.trimBox(min, max, crossing.pos(), crossing.planes())) {
            return null;
        }
        return new BoundingBox3d(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    // the block shapes of a far-side ship are read from its own level
    @ModifyArg(
        method = "*",
        at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/sublevel/entity_collision/SubLevelEntityCollision;getSubLevelEntityCollisionShape(Lnet/minecraft/world/entity/Entity;Lorg/joml/Vector3dc;Ldev/ryanhcode/sable/companion/math/Pose3dc;Lnet/minecraft/world/level/block/state/BlockState;Ldev/ryanhcode/sable/util/LevelAccelerator;Lnet/minecraft/core/BlockPos;Ldev/ryanhcode/sable/api/math/LevelReusedVectors;)Lnet/minecraft/world/phys/shapes/VoxelShape;"),
        index = 4,
        require = 0
    )
    private static LevelAccelerator ip_shapeLevel(LevelAccelerator accelerator) {
        // Argument index 4 is the LevelAccelerator, so the shape lookup for a far-side ship reads
        // from the ship's own level, matching ip_straddleBlocks.
        var far = ip_current.get();
        return far != null ? far.accelerator() : accelerator;
    }
}
