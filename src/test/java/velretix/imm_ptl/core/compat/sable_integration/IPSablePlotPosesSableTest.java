/*
 * Checks that Flywheel render info for one plot chunk, (100_070, 0), is kept per level. Ships in
 * the overworld and the nether share that plot, and each gets render info created in its own
 * level. After IPSablePlotPoses.enterVisual selects a level, getInfo on the shared plot key
 * returns that level's ship. An End ship with no render info created gets one when looked up. The
 * finally block clears the selection with null.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertSame;

import dev.ryanhcode.sable.neoforge.compatibility.flywheel.FlywheelCompatNeoForge;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;

/** Flywheel's ship render states kept per level (MixinFlywheelCompat_PosesPerLevel), with Sable loaded. */
@Tag("sable")
class IPSablePlotPosesSableTest {
    @Test
    void shipsOfOnePlotInTwoLevelsKeepTheirOwnRenderStates() {
        MinecraftServer server = TestGame.get().server();
        ServerLevel overworld = server.overworld();
        ServerLevel nether = server.getLevel(Level.NETHER);
        ServerSubLevel here = TestShips.ship(overworld, 100_070, new Vec3(0, 80, 0));
        ServerSubLevel there = TestShips.ship(nether, 100_070, new Vec3(0, 80, 0));
        // The same long key, from chunk (100_070, 0), is used for all three ships.
        long plot = ChunkPos.asLong(100_070, 0);
        try {
            FlywheelCompatNeoForge.createRenderInfo(overworld, here);
            FlywheelCompatNeoForge.createRenderInfo(nether, there);
            IPSablePlotPoses.enterVisual(overworld);
            assertSame(here, FlywheelCompatNeoForge.getInfo(plot).subLevel());
            IPSablePlotPoses.enterVisual(nether);
            assertSame(there, FlywheelCompatNeoForge.getInfo(plot).subLevel());

            // A ship with no state yet gets one when it is asked for.
            ServerSubLevel end = TestShips.ship(server.getLevel(Level.END), 100_070, new Vec3(0, 80, 0));
            IPSablePlotPoses.enterVisual(server.getLevel(Level.END));
            assertSame(end, FlywheelCompatNeoForge.getInfo(plot).subLevel());
        } finally {
            // Passing null clears the selected level so later code does not read a leftover one.
            IPSablePlotPoses.enterVisual(null);
        }
    }
}
