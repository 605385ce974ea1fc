/*
 * Builds a ship in front of an overworld portal and fills its nether plot slot with another ship.
 * It adds a ground balloon and a ship balloon, then steps the ship along x with a server tick
 * after each step until it is removed. It then checks that only the ground balloon is left in the
 * overworld. The ship's balloon must turn up in the nether, moved by the plot shift of the
 * arrival, with its hot air unchanged.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.Balloon;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddle;

/**
 * A ship carrying an Aeronautics hot-air balloon crosses a portal in one step into the nether,
 * where its plot's slot is taken, in the game started with Sable, Create, Simulated and
 * Aeronautics (a JVM of its own, see mod/pom.xml).
 */
@Tag("sable-simulated")
class IPShipBalloonCompatSableSimulatedTest {
    @Test
    void aShipsBalloonGoesWithItThroughThePortalShiftedWithItsPlot() {
        MinecraftServer server = TestGame.get().server();
        ServerLevel overworld = server.overworld();
        ServerLevel nether = server.getLevel(Level.NETHER);
        IPStraddle.setEnabled(server, false);
        TestShips.shipBeforePortal(overworld, 78, 7800, Level.NETHER);
        // (25_001 + 78) * 64 is 1_605_056, so plotX / 16 is chunk 100_316, the plot the later
        // container lookup expects for index 78.
        int plotX = (25_001 + 78) * 64;
        // A nether ship at the same plot chunk takes the slot, so the arriving ship must go to a
        // shifted plot.
        TestShips.ship(nether, plotX / 16, new Vec3(0, 200, 9800));
        // This balloon's block is outside the plot, so it should stay in the overworld.
        Balloon ground = new Balloon(Set.of(new BlockPos(0, 90, 0)), 1);
        Balloon.getBalloons(overworld).addAll(List.of(ground, new Balloon(Set.of(new BlockPos(plotX + 1, 68, 1), new BlockPos(plotX + 1, 69, 1)), 12.5)));
        ServerSubLevel ship = (ServerSubLevel) TestShips.container(overworld).getSubLevel(plotX / 16, 0);
        // The ship advances one block per tick from x 4000 to 4016, and the loop stops early once
        // the crossing removes it.
        for (int x = 4000; x <= 4016 && !ship.isRemoved(); x++) {
            ship.logicalPose().position().x = x;
            server.tickServer();
        }

        SubLevel arrived = TestShips.container(nether).getSubLevel(ship.getUniqueId());
        // The shift is the arrival plot's first block x minus plotX, and the carried balloon's
        // blocks must move by the same amount.
        int shift = arrived.getPlot().getChunkMin().x * 16 - plotX;
        assertEquals(List.of(ground), Balloon.getBalloons(overworld));
        Balloon carried = Balloon.getBalloons(nether).get(0);
        assertEquals(Set.of(new BlockPos(plotX + shift + 1, 68, 1), new BlockPos(plotX + shift + 1, 69, 1)), carried.getVolume());
        assertEquals(12.5, carried.getHotAir());
    }
}
