/*
 * Runs two checks on ship scale under Pym. First, a debug command drives an End ship to scale 2
 * over 20 ticks and is sampled partway and after the end. Second, an overworld ship is moved
 * through a portal that scales by 2 into the nether, and its arrival there is checked. Both read
 * the scale from the ship's logical pose through IPShipScale.of.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.compat.sable_straddle.IPShipScale;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddle;
import velretix.imm_ptl.core.portal.Portal;

/** Ships resized by Pym, in the game started with Sable and Pym. */
@Tag("sable-pym")
class IPPymCompatSablePymTest {
    private final MinecraftServer server = TestGame.get().server();
    private final ServerLevel overworld = server.overworld();

    @Test
    void aDebugDriveGrowsTheShipToItsScaleOverTicks() {
        ServerLevel end = server.getLevel(Level.END);
        // The End gets a ship container before the ship is made there.
        TestShips.container(end);
        ServerSubLevel ship = TestShips.ship(end, 100_084, new Vec3(800, 70, 40));

        // The command runs in the End, so the one ship there is the one driven. The reply text
        // must match exactly.
        assertEquals(List.of("Driving 1 ship(s) at scale 2.0 for 20 ticks"),
            TestGame.run("/execute in minecraft:the_end run ip_aeronautics straddle debug pymdrive 2 20"));
        TestGame.run("tick 3");
        // 1.331 is 1.1 cubed, the value expected after the 3 ticks that have run.
        assertEquals(1.331, IPShipScale.of(ship.logicalPose()), 1e-9);
        assertTrue(IPPymCompat.isResizing(ship));
        // After 28 ticks in all, past the 20 of the drive, the scale rests at exactly 2 and the
        // ship counts as scaled, no longer resizing.
        TestGame.run("tick 25");
        assertEquals(2, IPShipScale.of(ship.logicalPose()), 1e-9);
        assertTrue(IPPymCompat.isScaled(ship) && !IPPymCompat.isResizing(ship));
    }

    @Test
    void aShipMovingIntoAPortalOfScaleTwoArrivesTwiceItsSize() {
        // IPStraddle is disabled on the server before this crossing.
        IPStraddle.setEnabled(server, false);
        Portal portal = TestShips.shipBeforePortal(overworld, 40, 4000, Level.NETHER);
        portal.setScaling(2);
        // With teleportChangesScale set, crossing applies the portal's scaling of 2 to the ship.
        portal.setTeleportChangesScale(true);
        // The ship shipBeforePortal just made is the last sub-level in the overworld container.
        ServerSubLevel ship = (ServerSubLevel) TestShips.container(overworld).getAllSubLevels().getLast();
        ship.latestLinearVelocity.set(6, 0, 0);
        TestGame.run("tick 4");
        // Moving the pose 6 along x between tick runs carries the ship through the portal.
        ship.logicalPose().position().x += 6;
        TestGame.run("tick 4");

        // The arrival is found in the nether's container by the ship's unchanged UUID.
        ServerSubLevel arrived = (ServerSubLevel) TestShips.container(server.getLevel(Level.NETHER)).getSubLevel(ship.getUniqueId());
        assertNotNull(arrived);
        assertEquals(2, IPShipScale.of(arrived.logicalPose()), 1e-9);
    }
}
