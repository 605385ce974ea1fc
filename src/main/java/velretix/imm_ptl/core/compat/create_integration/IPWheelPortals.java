/*
 * Block raycasts from a wheel on a ship that straddles portals are carried on through those
 * portals. Any hits in other levels are recorded and given back in the wheel's own world frame.
 * clip gathers the ship's far sides and installs them in IPPortalTerrain for the length of the
 * call. It always puts the previous set back afterwards. clipPast turns the ray's ends into world
 * positions with the ship's raycast pose and lets IPPortalTerrain split the ray into legs. When
 * there are no far sides, or the ray reaches no portal, the original clip runs unchanged.
 */
package velretix.imm_ptl.core.compat.create_integration;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.sable_integration.IPPortalTerrain;
import velretix.imm_ptl.core.compat.sable_integration.IPSableCompatHelper;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddle;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleCut;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleInteraction;

/**
 * Lets wheel raycasts from a ship straddling portals continue through those
 * portals, recording the blocks hit on the far side.
 */
public final class IPWheelPortals {
    
    /**
     * This is read once from a JVM system property; when set, every wheel ray falls back to the
     * original clip.
     */
    private static final boolean DISABLED =
        Boolean.getBoolean("ip_aeronautics.debug.noWheelPortals");
    
    /** A block hit on the far side of a portal by a wheel ray. */
    public record FarHit(Level level, BlockPos pos) {
    }
    
    private IPWheelPortals() {
    }
    
    /**
     * Client levels, straddling support that is unavailable, a wheel not on a ship, and a ship
     * with no far sides all give an empty list, which makes clip use the original.
     */
    private static List<IPPortalTerrain.Side> sidesOf(BlockEntity wheel) {
        if (DISABLED || !(wheel.getLevel() instanceof ServerLevel)
            || !IPStraddle.isAvailable()) {
            return List.of();
        }
        SubLevel ship = Sable.HELPER.getContaining(wheel);
        if (ship == null) {
            return List.of();
        }
        List<IPStraddle.FarSide> far = IPStraddle.farSidesOf(ship);
        if (far.isEmpty()) {
            return List.of();
        }
        List<IPPortalTerrain.Side> sides = new ArrayList<>(far.size());
        for (IPStraddle.FarSide side : far) {
            sides.add(IPPortalTerrain.Side.of(side));
        }
        return sides;
    }
    
    /**
     * Clips the wheel's ray, following it through the portals its ship
     * straddles; falls back to {@code original} when there are none. Far-side
     * hits are added to {@code farHits}.
     */
    public static BlockHitResult clip(Level level, BlockEntity wheel, ClipContext context,
                                      Function<ClipContext, BlockHitResult> original,
                                      List<FarHit> farHits) {
        List<IPPortalTerrain.Side> sides = sidesOf(wheel);
        if (sides.isEmpty()) {
            return original.apply(context);
        }
        // begin returns the sides that were installed before, and the finally block restores them
        // even if clipping throws.
        List<IPPortalTerrain.Side> previous = IPPortalTerrain.begin(sides);
        try {
            SubLevel ship = Sable.HELPER.getContaining(wheel);
            return clipPast(level, ship, context, original, farHits);
        } finally {
            IPPortalTerrain.end(previous);
        }
    }
    
    private static BlockHitResult clipPast(Level level, SubLevel ship, ClipContext context,
                                           Function<ClipContext, BlockHitResult> original,
                                           List<FarHit> farHits) {
        Pose3dc pose = IPStraddleInteraction.raycastPose(level, ship);
        // The context's end points are moved through the ship's raycast pose before the portal
        // reach test. The original clip still receives the untransformed context.
        Vec3 from = pose.transformPosition(context.getFrom());
        Vec3 to = pose.transformPosition(context.getTo());
        if (!IPPortalTerrain.reaches(from, to)) {
            return original.apply(context);
        }
        BlockHitResult found = IPPortalTerrain.alongRay(level, from, to,
            (in, start, end) -> {
                // Each leg is a fresh context that collides with block colliders only, ignores
                // fluids and uses an empty collision context, whatever the wheel's own context
                // asked for.
                ClipContext leg = new ClipContext(
                    start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    CollisionContext.empty()
                );
                ((ClipContextExtension) leg).sable$setIgnoredSubLevel(ship);
                // Legs in the wheel's own level go through the original clip; legs in other levels
                // use the plain level clip.
                BlockHitResult hit = in == level ? original.apply(leg) : in.clip(leg);
                if (hit.getType() == HitResult.Type.MISS) {
                    return null;
                }
                if (in == level) {
                    return hit;
                }
                // The far hit is recorded with its position in the far level, before any mapping
                // into the world frame.
                farHits.add(new FarHit(in, hit.getBlockPos()));
                return inWorldFrame(in, hit);
            },
            IPPortalTerrain::unmapHit);
        if (found != null) {
            return found;
        }
        // With no hit on any leg, a miss is built at the original end point, facing back toward
        // the start.
        Vec3 dir = context.getFrom().subtract(context.getTo());
        return BlockHitResult.miss(
            context.getTo(), Direction.getNearest(dir.x, dir.y, dir.z),
            BlockPos.containing(context.getTo()));
    }
    
    /**
     * Maps a hit that lies in a ship's plot space into world coordinates using
     * that ship's raycast pose; other hits are returned unchanged.
     */
    private static BlockHitResult inWorldFrame(Level level, BlockHitResult hit) {
        Vec3 at = hit.getLocation();
        // A hit outside plot space, or one in plot space with no ship found at that block, is
        // returned unchanged.
        if (!IPSableCompatHelper.isPlotSpacePosition(at.x, at.z)) {
            return hit;
        }
        SubLevel other = IPStraddleCut.shipAt(level, hit.getBlockPos());
        if (other == null) {
            return hit;
        }
        Pose3dc pose = IPStraddleInteraction.raycastPose(level, other);
        // The face normal is rotated by the other ship's pose and snapped to the nearest axis. The
        // block position stays in plot space and is not transformed.
        Vec3 face = pose.transformNormal(
            Vec3.atLowerCornerOf(hit.getDirection().getNormal()));
        return new BlockHitResult(
            pose.transformPosition(at),
            Direction.getNearest(face.x, face.y, face.z),
            hit.getBlockPos(), hit.isInside());
    }
    
    /** The recorded far-side hit at {@code pos}, or null if there is none. */
    @Nullable
    public static FarHit farHitAt(List<FarHit> farHits, BlockPos pos) {
        // This is a linear scan that returns the first match and compares positions only. Hits at
        // the same position in different levels cannot be told apart, so the earliest recorded one
        // wins.
        for (FarHit hit : farHits) {
            if (hit.pos().equals(pos)) {
                return hit;
            }
        }
        return null;
    }
}
