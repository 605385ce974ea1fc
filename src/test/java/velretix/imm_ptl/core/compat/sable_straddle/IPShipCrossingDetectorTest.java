/*
 * Drives the ship crossing detector by hand. A stone cube ship is moved along x past a portal
 * plane, and each move takes one capture, a block snapshot for a new tick and an evaluation
 * against the portal. The test follows the phases approaching, straddling and crossed, and the
 * step seeded from the captured motion. It then checks frame contact and overlap once the ship is
 * shifted sideways into a stone block beside the opening. Detector state is kept per ship, so
 * forget clears it before the last check.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.compat.sable_straddle.IPShipCrossingDetector.Direction;
import velretix.imm_ptl.core.compat.sable_straddle.IPShipCrossingDetector.Phase;
import velretix.imm_ptl.core.compat.sable_straddle.IPShipCrossingDetector.State;
import velretix.imm_ptl.core.portal.Portal;

class IPShipCrossingDetectorTest {
    private final ServerLevel level = TestGame.get().server().overworld();
    /**
     * Advanced once per move; the checks after a move pass the same tick back to blocks.
     */
    private long tick;

    /** Moves the ship's corner to x and takes the tick's capture and evaluation against the portal. */
    private State moveTo(ServerSubLevel ship, Portal portal, double x) {
        ship.logicalPose().position().x = x;
        IPShipCrossingDetector.capture(ship);
        List<BlockPos> blocks = IPShipCrossingDetector.blocks(ship, ++tick);
        // The portal's width axis is +z and its height axis +y, so its normal is -x; negating it
        // gives +x, the direction of travel through it.
        return IPShipCrossingDetector.evaluate(ship, blocks, portal, portal.getNormal().scale(-1), 0);
    }

    @Test
    void aShipIsFollowedThroughThePortalPlaneAndPressesIntoItsFrame() {
        // A 4-block cube ship and a 6 x 6 opening in the plane x = 1010, crossed toward +x.
        int plotX = 7000 * 16;
        for (BlockPos pos : BlockPos.betweenClosed(plotX, 64, 0, plotX + 3, 67, 3)) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        ServerSubLevel ship = TestShips.ship(level, 7000, new Vec3(1004, 64, 1000));
        Portal portal = new Portal(Portal.ENTITY_TYPE, level);
        portal.setOriginPos(new Vec3(1010, 66, 1002));
        portal.setOrientation(new Vec3(0, 0, 1), new Vec3(0, 1, 0));
        portal.setSize(6, 6);
        portal.setDestDim(Level.NETHER);
        portal.setDestination(new Vec3(0, 80, 0));
        Vec3 through = portal.getNormal().scale(-1);
        level.setBlock(new BlockPos(1009, 65, 1006), Blocks.STONE.defaultBlockState(), 3);

        State approaching = moveTo(ship, portal, 1004);
        assertEquals(Phase.APPROACHING, approaching.phase());
        // The cube spans x 1004 to 1008, so its leading face is 2 blocks short of the plane at
        // 1010.
        assertEquals(-2, approaching.maxDistance(), 1e-9);
        // A 4 x 4 x 4 cube gives 64 blocks.
        assertEquals(64, IPShipCrossingDetector.blocks(ship, tick).size());
        assertFalse(IPShipCrossingDetector.willEnter(ship, IPShipCrossingDetector.blocks(ship, tick), portal, through, 0, 1));

        State straddling = moveTo(ship, portal, 1008);
        // At 1008 the cube spans 1008 to 1012, 2 past the plane, and both the first and the
        // current direction point toward the destination.
        assertEquals(new State(Phase.STRADDLING, 2, Direction.TOWARD_DESTINATION, Direction.TOWARD_DESTINATION, true, true), straddling);
        assertTrue(IPShipCrossingDetector.straddlesInsideAperture(ship, IPShipCrossingDetector.blocks(ship, tick), portal, through, 0));
        assertTrue(IPShipCrossingDetector.frameContact(level, ship, IPShipCrossingDetector.blocks(ship, tick), portal, through) < -0.05);
        // The step (4, 0, 0) is the difference between the last two captured corners, 1004 and
        // 1008.
        assertEquals(new Vec3(4, 0, 0), IPShipCrossingDetector.seededStep(ship));

        State crossed = moveTo(ship, portal, 1011);
        // At 1011 the back face is already past the plane at 1010, so the ship is wholly across.
        assertEquals(Phase.CROSSED, crossed.phase());
        assertTrue(crossed.startedBeforePlane() && crossed.sweptThroughAperture());

        // Shifted sideways into the frame block beside the opening: it is pressed into the frame.
        ship.logicalPose().position().z = 1003;
        // The opening is 6 wide about z 1002 and ends at z 1005. At z 1003 the cube covers z 1003
        // to 1007 and reaches the stone at z 1006. Moving from 1011 back to 1008 turns its current
        // direction toward the source.
        State beside = moveTo(ship, portal, 1008);
        assertEquals(Direction.TOWARD_SOURCE, beside.currentDirection());
        List<BlockPos> blocks = IPShipCrossingDetector.blocks(ship, tick);
        assertFalse(IPShipCrossingDetector.straddlesInsideAperture(ship, blocks, portal, through, 0));
        Map<BlockPos, Double> overlapping = new HashMap<>();
        // The stone beside the opening is the only overlapping frame block; it is recorded with
        // depth 1.0, and the returned total is 1.
        assertEquals(1, IPShipCrossingDetector.frameOverlaps(level, ship, blocks, portal, through, 0, overlapping), 1e-9);
        assertEquals(Map.of(new BlockPos(1009, 65, 1006), 1.0), overlapping);

        // A ship first seen wholly past the plane did not start before it.
        IPShipCrossingDetector.forget(ship.getUniqueId());
        // After forget, the first capture is at 1012, where the back face is already past 1010.
        assertFalse(moveTo(ship, portal, 1012).startedBeforePlane());
        // Removes the ship from the overworld container, which the other tests share through the
        // game.
        TestShips.container(level).removeSubLevel(ship, dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason.REMOVED);
    }
}
