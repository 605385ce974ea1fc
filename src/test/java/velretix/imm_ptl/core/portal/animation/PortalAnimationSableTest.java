/*
 * Tests, with Sable loaded, that a portal whose cluster is bound follows the ship it is mounted
 * on. Commands turn ship portals on, lay a stone deck, assemble the deck into a ship and draw a
 * wand portal on it leading to the nether. The test binds every portal of the cluster, shifts the
 * ship's logical pose and ticks. It then checks that the portal, its flipped twin and the far
 * side's destination all moved with the ship.
 */
package velretix.imm_ptl.core.portal.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static velretix.imm_ptl.core.TestGame.run;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortals;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalExtension;

/** Portal animations with Sable loaded (own JVM): a ship moves the portal side mounted on it. */
@Tag("sable")
class PortalAnimationSableTest {
    @Test
    void aBoundClusterFollowsThePortalItsShipMoves() {
        // A wand portal drawn on a deck assembled into a ship; its cluster is bound.
        run("/ip_aeronautics shipportals on", "/fill 508 63 508 515 63 512 minecraft:stone",
            "/ip_aeronautics debug assemble-solid 508 63 508 515 63 512",
            "/ip_aeronautics debug wand 509 64 509 509 64 511 509 66 509 minecraft:the_nether 0 70 50 0 70 52 0 72 50");
        ServerLevel overworld = TestGame.get().server().overworld();
        // The predicate keeps only a portal that is its own animation holder, so get(0) is the
        // cluster's animation holder inside the deck's box; it throws if nothing in the box
        // matches.
        Portal portal = overworld.getEntitiesOfClass(Portal.class, new AABB(508, 63, 508, 510, 67, 512), p -> p.getAnimationHolder() == p).get(0);
        PortalExtension.forClusterPortals(portal, p -> PortalExtension.get(p).bindCluster = true);
        // The ship is looked up through the carrier id of the portal's own side, so this fails if
        // assembling did not mount the portal on a ship.
        ServerSubLevel ship = (ServerSubLevel) TestShips.container(overworld).getSubLevel(IPShipPortals.ownSideCarrier(portal));

        // Shifts the ship's logical pose 700 blocks along +x; the portal should follow only
        // because its cluster was bound above.
        ship.logicalPose().position().add(700, 0, 0);
        // Two ticks let the ship's new pose reach the animated portal before anything is read.
        run("tick 2");
        // The wand's first corner is x 509 and its frame spans y 64..66 and z 509..511, so the
        // centre moves from (509, 65, 510) to (1209, 65, 510).
        assertEquals(new Vec3(1209, 65, 510), portal.getOriginPos());
        // The flipped twin must share the moved origin, not keep the old one.
        assertEquals(portal.getOriginPos(), PortalExtension.get(portal).flippedPortal.getOriginPos());
        Vec3 back = PortalExtension.get(portal).reversePortal.getDestPos();
        // The far side's destination must land back on the moved origin, within 1e-6.
        assertTrue(back.distanceTo(portal.getOriginPos()) < 1e-6, back::toString);
    }
}
