/*
 * Lights obsidian frames built on ships while Sable is loaded, and checks the result under each
 * ship-portal mode. In unlimited mode a lit frame makes a pair whose lit side is carried by the
 * ship. The far side is placed in the nether. A walker crossing a lit frame ends up in the nether.
 * With the mode off, the frame on a ship stays unlit. The mode is global state, so the test that
 * switches it off sets it back to unlimited afterwards.
 */
package velretix.imm_ptl.core.portal.nether_portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.UUID;


import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortals;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalManipulation;

/** Lighting an obsidian frame built on a ship, with Sable loaded (own JVM, see mod/pom.xml). */
@Tag("sable")
class NetherPortalGenerationSableTest {
    private final ServerLevel overworld = TestGame.get().server().overworld();

    @Test
    void aFrameLitOnAShipMakesAPairWhoseLitSideIsMountedWhereTheShipStands() {
        IPShipPortals.setMode(IPGlobal.ShipPortalMode.unlimited);
        // Spawns a ship placed at (800, 70, 40) in the overworld, which the frame built by
        // litFrame below stands on.
        ServerSubLevel ship = TestShips.ship(overworld, 100_030, new Vec3(800, 70, 40));

        // litFrame is expected to give both portals of the new pair, with the lit side first.
        List<NetherPortalEntity> lit = TestShips.litFrame(overworld, 100_030 * 16);
        assertEquals(2, lit.size());
        NetherPortalEntity portal = lit.get(0);
        // The lit side's centre is in world coordinates where the ship stands, not inside the
        // ship's own storage space.
        assertEquals(new Vec3(801, 72.5, 42.5), portal.getOriginPos());
        // The lit side is mounted on the ship, so moving the ship would carry it.
        assertEquals(ship.getUniqueId(), IPShipPortals.ownSideCarrier(portal));
        // The far frame stands at the ship block's world position over 8, in the nether.
        Portal reverse = PortalManipulation.findReversePortal(portal);
        assertNotNull(reverse);
        assertSame(overworld.getServer().getLevel(Level.NETHER), reverse.level());
        // The anchor's x and z are 800 / 8 = 100 and 40 / 8 = 5.
        assertEquals(new BlockPos(100, 71, 5), ((NetherPortalEntity) reverse).blockPortalShape.anchor);
    }

    @Test
    void aWalkerHeadingSouthIntoALitFrameCrossesItsBackFaceIntoTheNether() {
        // The walker's result is the id of a ship; the check is that the nether's container now
        // holds a sub-level with that id.
        UUID id = TestShips.walkerThroughLitFrame(3000, 2, false, "3001 66 12 south");
        assertNotNull(TestShips.container(overworld.getServer().getLevel(Level.NETHER)).getSubLevel(id));
    }

    @Test
    void withShipPortalsOffAFrameOnAShipStaysUnlit() {
        IPShipPortals.setMode(IPGlobal.ShipPortalMode.off);
        TestShips.ship(overworld, 100_040, new Vec3(-300, 70, 40));

        // An empty result means the frame produced no portals.
        assertTrue(TestShips.litFrame(overworld, 100_040 * 16).isEmpty());
        // Restored because the mode is shared with the other tests running in the same game.
        IPShipPortals.setMode(IPGlobal.ShipPortalMode.unlimited);
    }
}
