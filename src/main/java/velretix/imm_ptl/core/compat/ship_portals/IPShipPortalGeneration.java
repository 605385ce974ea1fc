/*
 * Server-side helpers for placing a block portal that was generated on a ship. Plot positions are
 * mapped to world space through the logical pose of the ship that owns them. `placeOnShip` must
 * run first: it moves the portal's own side into world space with `IPShipPortalDriver.deltaFor`
 * and returns an opaque token. `mount` then casts that token back and hands its contents to
 * `IPShipPortalAnchors.attach`. Any object other than a token from `placeOnShip` makes that cast
 * throw.
 */
package velretix.imm_ptl.core.compat.ship_portals;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

import velretix.imm_ptl.core.portal.PortalState;
import velretix.imm_ptl.core.portal.animation.DeltaUnilateralPortalState;
import velretix.imm_ptl.core.portal.animation.UnilateralPortalState;
import velretix.imm_ptl.core.portal.nether_portal.BlockPortalShape;
import velretix.imm_ptl.core.portal.nether_portal.BreakablePortalEntity;

/**
 * A portal generated on a ship, made from a block portal. Everything here is
 * server-side.
 */
final class IPShipPortalGeneration {
    
    private IPShipPortalGeneration() {
    }
    
    /**
     * Between {@link #placeOnShip} and {@link #mount} - everything that is
     * known about how the portal is placed on the ship.
     */
    private record Token(
        UUID carrier, UnilateralPortalState plotState, DeltaUnilateralPortalState delta
    ) {
    }
    
    /**
     * Why a portal cannot be mounted on the ship owning the position. Null
     * when a live ship owns it.
     */
    static @Nullable String whyNotOnShip(ServerLevel level, BlockPos pos) {
        SubLevel ship = Sable.HELPER.getContaining(level, pos);
        // A removed ship is treated the same as no ship at all.
        return ship == null || ship.isRemoved() ? "no ship owns that plot position" : null;
    }
    
    /**
     * The world position of a plot block's centre under the pose of the ship
     * owning it. The plot block's centre itself when no ship owns it.
     */
    static Vec3 worldCentreOf(ServerLevel level, BlockPos pos) {
        SubLevel ship = Sable.HELPER.getContaining(level, pos);
        // Block centre: (3, 64, -2) becomes (3.5, 64.5, -1.5).
        Vector3d plot = new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        // Only a null ship is treated as "not on a ship" here; a ship that is not null is
        // transformed whether or not it has been removed.
        Vector3d world = ship == null ? plot : ship.logicalPose().transformPosition(plot);
        return new Vec3(world.x, world.y, world.z);
    }
    
    /**
     * The world block position containing the point the plot block's centre
     * maps onto under the owning ship's pose. The plot position itself when
     * no ship owns it.
     */
    static BlockPos worldPositionOf(ServerLevel level, BlockPos pos) {
        SubLevel ship = Sable.HELPER.getContaining(level, pos);
        if (ship == null) {
            return pos;
        }
        Vector3d plot = new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        Vector3d world = ship.logicalPose().transformPosition(plot);
        // `containing` floors each coordinate, so a world point (10.7, 64.2, -0.3) lands in block
        // (10, 64, -1).
        return BlockPos.containing(world.x, world.y, world.z);
    }
    
    /**
     * Moves the portal's side by the ship's transform and returns a token
     * for {@link #mount}. Null, leaving the portal unchanged, when no live
     * ship owns the shape's anchor.
     */
    static @Nullable Object placeOnShip(BreakablePortalEntity portal, BlockPortalShape fromShape) {
        // The ship is looked up at the shape's anchor, not at the portal entity's position.
        SubLevel ship = Sable.HELPER.getContaining(portal.level(), fromShape.anchor);
        if (ship == null || ship.isRemoved()) {
            return null;
        }
        
        PortalState ps = portal.getPortalState();
        // Only this side is moved; the other side is extracted and put back unchanged by
        // `combine`.
        UnilateralPortalState plotState = UnilateralPortalState.extractThisSide(ps);
        UnilateralPortalState otherSide = UnilateralPortalState.extractOtherSide(ps);
        // The delta is taken about the side's plot position, so applying it puts the side exactly
        // where the ship's pose carries that point.
        DeltaUnilateralPortalState delta = IPShipPortalDriver.deltaFor(ship.logicalPose(), plotState.position());
        portal.setPortalState(UnilateralPortalState.combine(plotState.apply(delta), otherSide));
        // The token keeps `plotState` from before the move, not the moved state.
        return new Token(ship.getUniqueId(), plotState, delta);
    }
    
    /**
     * Attaches the portal's side to the ship the token names.
     */
    static void mount(BreakablePortalEntity portal, Object token) {
        Token t = (Token) token;
        IPShipPortalAnchors.attach(portal, t.carrier(), t.plotState(), t.delta());
    }
}
