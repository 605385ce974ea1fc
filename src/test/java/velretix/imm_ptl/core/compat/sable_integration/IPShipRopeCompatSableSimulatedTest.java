/*
 * Checks that ropes between Simulated rope holders survive a ship's portal crossing. ropedShips
 * builds ship A before its portal and ship B beside it, puts rope holders on both, ties the ropes
 * with the debug command, and fills the nether plots of the same slots so the arriving ships get
 * other plots. It then pushes A one block per tick until A is removed from the overworld. With
 * straddling on, B crosses with A and every rope end is moved to the new plots. With straddling
 * off, only A crosses and its rope to B is let go. Each rope end is read back relative to the
 * ship's current plot, because that plot changes with the crossing.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static velretix.imm_ptl.core.TestGame.run;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.rope.RopeHolderBlock;
import dev.simulated_team.simulated.content.blocks.rope.RopeHolderBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddle;

/**
 * Ropes tied at the console between Simulated's rope holders on two ships, one of which crosses a
 * portal into the nether (whose plots of the same slots are taken, so each lands on another), in the
 * game started with Sable, Create and Simulated (a JVM of its own, see mod/pom.xml).
 */
@Tag("sable-simulated")
class IPShipRopeCompatSableSimulatedTest {
    /**
     * These are shared with the other tests on this server, so each test picks slots and z values
     * of its own.
     */
    private final MinecraftServer server = TestGame.get().server();
    private final ServerLevel overworld = server.overworld();
    private final ServerLevel nether = server.getLevel(Level.NETHER);

    /** Ship A before its portal and ship B past its plane beside it, each holding a rope holder at plot (1, 67, 1) and A another at (2, 67, 1). */
    private ServerSubLevel[] ropedShips(int slot, int z, boolean straddle) {
        IPStraddle.setEnabled(server, straddle);
        TestShips.shipBeforePortal(overworld, slot, z, Level.NETHER);
        // A plot is 4 chunks, which is 64 blocks wide, and B takes the plot after A's. For slot
        // 70, a = 25,071 × 64 = 1,604,544 and b = 1,604,608.
        int a = (25_001 + slot) * 64;
        int b = a + 64;
        for (BlockPos pos : BlockPos.betweenClosed(b, 64, 0, b + 3, 67, 3)) {
            overworld.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        // b / 16 turns B's block x back into the chunk that TestShips.ship takes.
        ServerSubLevel shipB = TestShips.ship(overworld, b / 16, new Vec3(4060, 100, z + 20));
        // y 67 is the top layer of B's 4-block cube, so each rope holder takes the place of a
        // block there.
        for (int x : new int[]{a + 1, a + 2, b + 1}) {
            overworld.setBlock(new BlockPos(x, 67, 1), RopeHolderBlock.BLOCK.defaultBlockState(), 3);
        }
        // Ships already stand on the nether plots of A's and B's chunks, so the arriving ships
        // must land on plots of their own.
        TestShips.ship(nether, a / 16, new Vec3(0, 200, 9000));
        TestShips.ship(nether, b / 16, new Vec3(0, 200, 9100));
        // There are three ties. The first goes from A to B. The second goes from A's second holder
        // to its first, on the same ship. The third is aimed at a + 3, which has no holder, so it
        // must be refused.
        assertEquals(List.of("Tied " + (a + 1) + ", 67, 1 to " + (b + 1) + ", 67, 1", "Tied " + (a + 2) + ", 67, 1 to " + (a + 1) + ", 67, 1",
                "No rope: no rope holder at " + (a + 3) + ", 67, 1"),
            run("/ip_aeronautics straddle debug rope " + (a + 1) + " 67 1 " + (b + 1) + " 67 1",
                "/ip_aeronautics straddle debug rope " + (a + 2) + " 67 1 " + (a + 1) + " 67 1",
                "/ip_aeronautics straddle debug rope " + (a + 3) + " 67 1 " + (a + 1) + " 67 1"));
        // Ship A is found by its plot chunk, because shipBeforePortal does not return it here.
        ServerSubLevel shipA = (ServerSubLevel) TestShips.container(overworld).getSubLevel(a / 16, 0);
        // Moves A one block per tick from 4000 and stops as soon as the crossing removes it. It
        // gives up at 4016, leaving the asserts to catch a ship that never crossed.
        for (int x = 4000; x <= 4016 && !shipA.isRemoved(); x++) {
            shipA.logicalPose().position().x = x;
            server.tickServer();
        }
        return new ServerSubLevel[]{shipA, shipB};
    }

    private static BlockPos ropeEnd(SubLevel ship, int x) {
        // The ship's plot gives the block x, so the same plot-relative holder is found after the
        // ship has moved to another plot.
        int plotX = ship.getPlot().getChunkMin().x * 16;
        return ((RopeHolderBlockEntity) ship.getLevel().getBlockEntity(new BlockPos(plotX + x, 67, 1))).getRopeEnd();
    }

    @Test
    void shipsTiedByARopeStraddleAcrossTogetherAndTheirRopesFollowTheirPlots() {
        ServerSubLevel[] ships = ropedShips(70, 7000, true);
        SubLevel a = TestShips.container(nether).getSubLevel(ships[0].getUniqueId());
        SubLevel b = TestShips.container(nether).getSubLevel(ships[1].getUniqueId());
        assertNotNull(a);
        assertNotNull(b, "the roped ship crossed with it");
        int plotB = b.getPlot().getChunkMin().x * 16;
        // A's first holder must now point at B's holder in B's new nether plot, not at its old
        // overworld position.
        assertEquals(new BlockPos(plotB + 1, 67, 1), ropeEnd(a, 1));
        // The rope between A's own two holders is moved with A's plot.
        assertEquals(new BlockPos(a.getPlot().getChunkMin().x * 16 + 1, 67, 1), ropeEnd(a, 2));
    }

    @Test
    void aShipCrossingAloneLetsGoOfItsRopeToAShipLeftBehind() {
        ServerSubLevel[] ships = ropedShips(74, 7400, false);
        SubLevel a = TestShips.container(nether).getSubLevel(ships[0].getUniqueId());
        assertNotNull(a);
        // B stayed behind, as the same object in the overworld.
        assertSame(ships[1], TestShips.container(overworld).getSubLevel(ships[1].getUniqueId()));
        // A rope end of null shows that the rope to B was let go.
        assertNull(ropeEnd(a, 1));
        assertEquals(new BlockPos(a.getPlot().getChunkMin().x * 16 + 1, 67, 1), ropeEnd(a, 2));
    }
}
