/*
 * Wraps a portal with optional Sable ship frames for its own side (near) and its far side (far),
 * and converts points and directions between each side's local space and the world. Methods taking
 * portal space expect the near frame's local coordinates when near is set, and world coordinates
 * otherwise. through and back chain near-to-world, the portal transform and world-to-far in
 * opposite orders, so each undoes the other. Without Sable, frameAt finds no frame, so no near
 * frame comes from it.
 */
package velretix.imm_ptl.core.compat.create_integration;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFaces;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFrame;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalShipFrames;
import velretix.imm_ptl.core.compat.ship_portals.IPShipMount;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortals;
import velretix.imm_ptl.core.portal.Portal;

/**
 * A portal together with the ship frames on its near and far sides, if any.
 */
public final class IPCreateTrainPortal {
    
    /**
     * How closely the local normal has to match an axis to be snapped onto it.
     */
    private static final double AXIS_COS = 0.999;
    
    private final Portal portal;
    @Nullable
    private final IPPortalFrame near;
    @Nullable
    private final IPPortalFrame far;
    
    private IPCreateTrainPortal(Portal portal, @Nullable IPPortalFrame near, @Nullable IPPortalFrame far) {
        this.portal = portal;
        this.near = near;
        this.far = far;
    }
    
    /**
     * The ship frame the position lies in, or null when there is none.
     */
    @Nullable
    static IPPortalFrame frameAt(Level level, Vec3 pos) {
        // BlockPos.containing floors the point, so the frame is looked up by the block that the
        // point falls in.
        return IPPortalFaces.SABLE ? IPPortalShipFrames.frameAt(level, BlockPos.containing(pos)) : null;
    }
    
    /**
     * The world position of a contraption block, taken out of a ship's frame when the contraption
     * lies in one.
     */
    public static BlockPos inWorld(Level level, Vec3 contraption, BlockPos local) {
        var frame = frameAt(level, contraption);
        // Without a frame the local block is returned as given; otherwise its centre is mapped to
        // the world and floored back to a block.
        return frame == null
            ? local
            : BlockPos.containing(frame.toWorld(Vec3.atCenterOf(local)));
    }
    
    /**
     * The portal with its frames; null when its far side is on a ship whose frame isn't found.
     */
    @Nullable
    static IPCreateTrainPortal of(Portal portal, @Nullable IPPortalFrame near) {
        // A portal with no far-side carrier gets no far frame. With a carrier, the far frame must
        // be found in the destination level; without Sable, or without that frame, the whole
        // result is null rather than a wrapper lacking its far frame.
        UUID carrier = IPShipPortals.farSideCarrier(portal);
        if (carrier == null) {
            return new IPCreateTrainPortal(portal, near, null);
        }
        var level = IPPortalFaces.SABLE ? portal.getDestWorld() : null;
        var far = level == null ? null : IPPortalShipFrames.frameOf(level, carrier);
        return far == null ? null : new IPCreateTrainPortal(portal, near, far);
    }
    
    public Portal portal() {
        return portal;
    }
    
    /**
     * Whether either side of the portal is on a ship.
     */
    public boolean isThroughShip() {
        return near != null || far != null;
    }
    
    /**
     * A point in the portal's own space, into the world.
     */
    public Vec3 toWorld(Vec3 portalSpace) {
        return near == null ? portalSpace : near.toWorld(portalSpace);
    }
    
    /**
     * {@link #toWorld}, for a direction.
     */
    public Vec3 toWorldDirection(Vec3 portalSpace) {
        // The result is normalized after the frame mapping, so it is unit length even if the frame
        // scales.
        return near == null ? portalSpace : near.toWorldDirection(portalSpace).normalize();
    }
    
    /**
     * The portal's origin in its own space.
     */
    public Vec3 origin() {
        if (near == null) {
            return portal.getOriginPos();
        }
        // a mounted portal has its origin in the plot
        IPShipMount mount = IPShipPortals.ownSideMount(portal);
        // With a near frame, a mount on the portal's own side supplies its plot origin directly;
        // otherwise the world origin is mapped into the near frame.
        return mount != null ? mount.plotOrigin() : near.toLocal(portal.getOriginPos());
    }
    
    /**
     * The portal's normal in its own space.
     */
    public Vec3 normal() {
        if (near == null) {
            return portal.getNormal();
        }
        var local = near.toLocalDirection(portal.getNormal()).normalize();
        // snapped onto the nearest axis when it's nearly along it
        var face = Vec3.atLowerCornerOf(Direction.getNearest(local.x, local.y, local.z).getNormal());
        // AXIS_COS is a cosine, so snapping applies within about 2.6 degrees; e.g. a local normal
        // near (0.001, 1, 0) has a dot product of about 0.9999995 with (0, 1, 0) and snaps to it.
        return face.dot(local) > AXIS_COS ? face : local;
    }
    
    /**
     * Signed distance from the portal's plane, in the portal's own space.
     */
    public double distanceToPlane(Vec3 portalSpace) {
        // Origin and normal are both in the near side's space, and the sign is positive on the
        // side the normal points to; e.g. origin (0, 64, 0), normal (0, 0, 1) and point (0, 64,
        // 2.5) give 2.5.
        return portalSpace.subtract(origin()).dot(normal());
    }
    
    /**
     * Distance to the nearest point of the portal's opening.
     */
    public double distanceToOpening(Vec3 portalSpace) {
        // The point is taken to world coordinates first, because the portal measures its opening
        // there.
        return portal.getDistanceToNearestPointInPortal(toWorld(portalSpace));
    }
    
    /**
     * A point carried through the portal, into the far side's space.
     */
    public Vec3 through(Vec3 portalSpace) {
        // Order: out of the near frame into the world, through the portal, then into the far frame
        // when there is one.
        var world = portal.transformPoint(toWorld(portalSpace));
        return far == null ? world : far.toLocal(world);
    }
    
    /**
     * A seat position carried through the portal, taken into the world first when it lies in a
     * ship's plot.
     */
    public Vec3 riderThrough(Vec3 portalSpace) {
        // Unlike through, the point leaves the near frame only when it actually lies in a ship
        // plot, found by its block. The result stays in the destination's world coordinates and is
        // never mapped into the far frame.
        var farInPlot = near != null && IPPortalFaces.SABLE
            && IPPortalShipFrames.frameAt(portal.level(), BlockPos.containing(portalSpace)) != null;
        return portal.transformPoint(farInPlot ? toWorld(portalSpace) : portalSpace);
    }
    
    /**
     * {@link #through} in reverse: from the far side's space into this one.
     */
    public Vec3 back(Vec3 farPortalSpace) {
        // Reverses through step by step: out of the far frame, back through the portal, then into
        // the near frame.
        var world = portal.inverseTransformPoint(far == null ? farPortalSpace : far.toWorld(farPortalSpace));
        return near == null ? world : near.toLocal(world);
    }
    
    /**
     * {@link #through}, for a direction.
     */
    public Vec3 throughDirection(Vec3 portalSpace) {
        // The portal's vector transform is applied without its scale, and the far-frame result is
        // normalized again.
        var world = portal.transformLocalVecNonScale(toWorldDirection(portalSpace));
        return far == null ? world : far.toLocalDirection(world).normalize();
    }
}
