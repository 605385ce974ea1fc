/*
 * Sends the ship-portal console commands through TestGame.run, which returns the reply lines, and
 * checks the mode setting, a portal lit on an assembled ship, and each refusal message. The steps
 * share one game, so the frame built and lit in the middle is what the later mount and light calls
 * see.
 */
package velretix.imm_ptl.core.compat.ship_portals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static velretix.imm_ptl.core.TestGame.run;

import java.util.List;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.platform_specific.IPConfig;

/** /ip_aeronautics typed at the host's console, with Sable loaded (own JVM, see mod/pom.xml). */
@Tag("sable")
class IPShipPortalCommandSableTest {
    @Test
    void theModeIsSetAndShownWithTheMountedPortalsAndRefusalsAreSaid() {
        assertEquals("Ship-mounted portals: on, limited to a range of 100 chunks", run("/ip_aeronautics shipportals limited 100").get(0));
        // The limited mode stores its chunk range in the global config, so the reply and the
        // stored field must agree.
        assertEquals(100, IPConfig.getConfig().shipPortalRangeChunks);

        // A frame on a deck, assembled into a ship, lit on the ship.
        run("/fill 310 64 310 313 68 310 minecraft:obsidian", "/fill 311 65 310 312 67 310 minecraft:air",
            "/fill 308 63 308 315 63 312 minecraft:stone", "/ip_aeronautics debug assemble-solid 308 63 308 315 68 312");
        assertTrue(run("/ip_aeronautics debug light 311 65 310").get(0).startsWith("Fire placed on ship "));
        List<String> status = run("/ip_aeronautics shipportals on");
        assertEquals("Ship-mounted portals: on", status.get(0));
        // The opening is air from x 311 to 312 and y 65 to 67 in the wall at z 310, so its centre
        // is x 312, y 66.5, z 310.5, which is where the mounted portal must sit.
        assertTrue(status.stream().anyMatch(line -> line.startsWith("Mounted portal ") && line.contains(" at 312.0000 66.5000 310.5000 ")), status::toString);

        // A wand portal in front of the player cannot be mounted: it is no bound cluster.
        run("/tp 300.5 64 300.5 0 0",
            "/ip_aeronautics debug wand 300 64 303 302 64 303 300 66 303 minecraft:the_nether 40 70 0 42 70 0 40 72 0");
        assertTrue(run("/ip_aeronautics mount").get(0).endsWith(" not mounted: its portals are not bound as a cluster (/portal set_portal_nbt {bindCluster:true})"));
        // 330, 64, 330 lies outside the assembled box from 308 to 315, so no ship is found there.
        assertEquals(List.of("No ship at 330, 64, 330"), run("/ip_aeronautics debug light 330 64 330"));
        // This game runs with Sable only, so the pocket and disassemble commands answer that their
        // mod is missing instead of acting.
        assertEquals(List.of("Create: Pocket Sized is not loaded"), run("/ip_aeronautics debug pocket 311 64 310"));
        assertEquals(List.of("Needs Simulated (Create Aeronautics)"), run("/ip_aeronautics debug disassemble 311 64 310 320 64 320 1"));
    }
}
