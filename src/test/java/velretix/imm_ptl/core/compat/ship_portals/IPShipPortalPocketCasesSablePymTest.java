package velretix.imm_ptl.core.compat.ship_portals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misterblusky9.pym.api.Detached;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;

/** Portals against Create: Pocket Sized's held builds, in the game started with Sable and Pocket Sized. */
@Tag("sable-pym")
class IPShipPortalPocketCasesSablePymTest {
    @Test
    void aFrameOnAHeldBuildStaysUnlitWhileOneOnAnotherShipLights() {
        ServerLevel overworld = TestGame.get().server().overworld();
        IPShipPortals.setMode(IPGlobal.ShipPortalMode.unlimited);
        TestShips.ship(overworld, 100_060, new Vec3(600, 70, 40));
        ServerSubLevel held = TestShips.ship(overworld, 100_070, new Vec3(700, 70, 40));
        Detached.adopt(held);

        assertEquals(2, TestShips.litFrame(overworld, 100_060 * 16).size());
        assertTrue(TestShips.litFrame(overworld, 100_070 * 16).isEmpty());
    }
}
