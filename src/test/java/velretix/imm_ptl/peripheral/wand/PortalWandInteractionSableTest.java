/*
 * Exercises PortalWandInteraction.createFromProtoPortal with a wand face drawn inside a Sable
 * ship's plot, collecting each feedback message as a string. One test expects the portal where the
 * ship stands, mounted on the ship, with flipped and reverse portals. The other removes the ship
 * first and expects a refusal, exactly one message and no portal. Each test uses its own plot
 * chunk and world spot, since both run on the same server overworld.
 */
package velretix.imm_ptl.peripheral.wand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortals;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalManipulation;

/** The portal wand with a face drawn on a ship, with Sable loaded (own JVM, see mod/pom.xml). */
@Tag("sable")
class PortalWandInteractionSableTest {
    private final ServerLevel overworld = TestGame.get().server().overworld();
    /**
     * Under JUnit's default lifecycle each test gets a fresh instance, so this list holds only
     * that test's messages.
     */
    private final List<String> feedback = new ArrayList<>();

    /** A 2 x 2 face drawn in the ship's plot, to a 2 x 2 face in the nether. */
    private ProtoPortal drawnOn(int plotChunkX) {
        ProtoPortal proto = new ProtoPortal();
        // The face starts at block 1 of the plot chunk in x, y 65, z 2 and spans 2 in x and 2 in
        // y. Its centre is therefore 2 in along x, at y 66 and z 2.
        Vec3 corner = new Vec3(plotChunkX * 16 + 1, 65, 2);
        proto.firstSide = new ProtoPortalSide(Level.OVERWORLD, corner);
        proto.firstSide.rightBottom = corner.add(2, 0, 0);
        proto.firstSide.leftTop = corner.add(0, 2, 0);
        proto.secondSide = new ProtoPortalSide(Level.NETHER, new Vec3(10, 70, 10));
        proto.secondSide.rightBottom = new Vec3(12, 70, 10);
        proto.secondSide.leftTop = new Vec3(10, 72, 10);
        return proto;
    }

    private boolean create(ProtoPortal proto) {
        return PortalWandInteraction.createFromProtoPortal(proto, message -> feedback.add(message.getString()));
    }

    @Test
    void aFaceDrawnOnAShipIsMadeWhereTheShipStandsAndMountedOnIt() {
        IPShipPortals.setMode(IPGlobal.ShipPortalMode.unlimited);
        // Plot chunk 100_050 is the one passed to drawnOn below, so the drawn face lies inside
        // this ship.
        ServerSubLevel ship = TestShips.ship(overworld, 100_050, new Vec3(500, 80, -60));

        assertTrue(create(drawnOn(100_050)));
        // A point box inflated by 0.01 catches portals whose origin is that point. The face and
        // its flipped copy share the point, so the z > 0 filter picks one of them.
        Portal portal = overworld.getEntitiesOfClass(Portal.class, new AABB(new Vec3(502, 82, -58), new Vec3(502, 82, -58)).inflate(0.01),
            p -> p.getNormal().z > 0).get(0);
        // This is the centre of the drawn face, carried from the plot to where the ship stands at
        // 500, 80, -60.
        assertEquals(new Vec3(502, 82, -58), portal.getOriginPos());
        // The portal's own side is carried by this ship's id.
        assertEquals(ship.getUniqueId(), IPShipPortals.ownSideCarrier(portal));
        assertNotNull(PortalManipulation.findReversePortal(portal));
        assertNotNull(PortalManipulation.findFlippedPortal(portal));
    }

    @Test
    void aFaceDrawnOnAShipThatIsGoneMakesNothing() {
        IPShipPortals.setMode(IPGlobal.ShipPortalMode.unlimited);
        ServerSubLevel ship = TestShips.ship(overworld, 100_060, new Vec3(-500, 80, -60));
        // The ship is removed before anything is drawn, so the plot no longer leads to a live
        // ship.
        TestShips.container(overworld).removeSubLevel(ship, SubLevelRemovalReason.REMOVED);

        assertFalse(create(drawnOn(100_060)));
        assertEquals(List.of("The ship this portal was drawn on is gone"), feedback);
        // Nothing lies within 10 blocks of where the ship stood, so the refusal made no portal at
        // all.
        assertTrue(overworld.getEntitiesOfClass(Portal.class, new AABB(-510, 70, -70, -490, 90, -50)).isEmpty());
    }
}
