/*
 * Server-side checks of Nether portals on ship plots with Sable loaded. A mounted portal follows
 * its ship's pose and is removed with the ship. A portal shattered while its ship is unloaded
 * waits until the ship loads again, then breaks with its blocks. Assembling a lit frame with its
 * deck makes the new ship carry the portal. The pocket-case hooks shatter portals on packing and
 * clear leftover placeholder blocks after unpacking. Each test sets ship portal mode to unlimited
 * and advances the world by calling tickServer directly.
 */
package velretix.imm_ptl.core.compat.ship_portals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;
import velretix.imm_ptl.core.portal.nether_portal.NetherPortalEntity;

/** Portal sides mounted on ships, and Create: Pocket Sized cases, with Sable loaded (own JVM). */
@Tag("sable")
class IPShipPortalAnchorsSableTest {
    private final MinecraftServer server = TestGame.get().server();
    private final ServerLevel overworld = server.overworld();

    /**
     * Runs whole server ticks, count times. The tests check mounted portals only after at least
     * one tick.
     */
    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tickServer();
        }
    }

    @Test
    void aMountedSideFollowsItsShipAndShattersWhenTheShipIsRemoved() {
        IPShipPortals.setMode(IPGlobal.ShipPortalMode.unlimited);
        ServerSubLevel ship = TestShips.ship(overworld, 100_090, new Vec3(700, 70, 40));
        NetherPortalEntity portal = TestShips.litFrame(overworld, 100_090 * 16).get(0);
        // The ship stands at (700, 70, 40), so the portal origin is offset from it by (1, 2.5,
        // 2.5).
        assertEquals(new Vec3(701, 72.5, 42.5), portal.getOriginPos());

        ship.logicalPose().position().add(5, 0, 0);
        ticks(2);
        // The ship moved 5 along x, and after two ticks the origin must move the same 5, from 701
        // to 706.
        assertEquals(new Vec3(706, 72.5, 42.5), portal.getOriginPos());

        // With reason REMOVED, the portal must be gone within two ticks.
        TestShips.container(overworld).removeSubLevel(ship, SubLevelRemovalReason.REMOVED);
        ticks(2);
        assertTrue(portal.isRemoved());
    }

    @Test
    void aShatteredPortalWhoseShipIsUnloadedWaitsAndBreaksWithItsBlocksOnceTheShipLoads() {
        IPShipPortals.setMode(IPGlobal.ShipPortalMode.unlimited);
        ServerSubLevel ship = TestShips.ship(overworld, 100_400, new Vec3(900, 70, 40));
        NetherPortalEntity portal = TestShips.litFrame(overworld, 100_400 * 16).get(0);
        BlockPos cell = new BlockPos(100_400 * 16, 65, 2);
        ticks(1);

        // With reason UNLOADED, a shatter requested at once must not remove the portal yet.
        TestShips.container(overworld).removeSubLevel(ship, SubLevelRemovalReason.UNLOADED);
        IPShipPortalAnchors.shatterNow(portal, "test");
        assertFalse(portal.isRemoved());

        // The ship loads again: a new copy with its id, plot and pose.
        TestShips.container(overworld).addSubLevel(new ServerSubLevel(overworld, ship.getUniqueId(),
            new ChunkPos(100_400, 0), 4, ship.boundingBox(), ship.logicalPose()));
        ticks(2);
        assertTrue(portal.isRemoved());
        // The cell on the ship's plot, at (100_400 * 16, 65, 2), must be air: the portal's blocks
        // broke with it.
        assertSame(Blocks.AIR, overworld.getBlockState(cell).getBlock());
    }

    @Test
    void assemblingALitFrameWithItsDeckCarriesItsPortalOntoTheNewShip() {
        IPShipPortals.setMode(IPGlobal.ShipPortalMode.unlimited);
        NetherPortalEntity portal = TestShips.litFrame(overworld, 600).get(0);
        List<BlockPos> blocks = new ArrayList<>();
        // Walks the box x 599 to 602, y 63 to 68, z 1 to 3. It lays a stone floor at y = 63 and
        // collects every stone or obsidian block as the assembly set.
        for (BlockPos pos : BlockPos.betweenClosed(599, 63, 1, 602, 68, 3)) {
            if (pos.getY() == 63) {
                overworld.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
            }
            if (overworld.getBlockState(pos).is(Blocks.STONE) || overworld.getBlockState(pos).is(Blocks.OBSIDIAN)) {
                blocks.add(pos.immutable());
            }
        }

        ServerSubLevel ship = SubLevelAssemblyHelper.assembleBlocks(overworld, blocks.get(0), blocks, BoundingBox3i.from(blocks));
        // The new ship must carry the portal's own side, and its origin must follow the moved
        // blocks.
        assertEquals(ship.getUniqueId(), IPShipPortals.ownSideCarrier(portal));
        assertEquals(new Vec3(601, 66.5, 2.5), portal.getOriginPos());
    }

    @Test
    void packingAShipShattersItsPortalsAndUnpackingClearsThePortalBlocksLeftOnIt() {
        IPShipPortals.setMode(IPGlobal.ShipPortalMode.unlimited);
        ServerSubLevel ship = TestShips.ship(overworld, 100_100, new Vec3(-700, 70, 40));
        NetherPortalEntity portal = TestShips.litFrame(overworld, 100_100 * 16).get(0);

        IPShipPortalPocketCases.onPacking(ship);
        // onPacking removes the portal at once, without a server tick.
        assertTrue(portal.isRemoved());

        // Blocks a case left: cleared after unpacking only once a portal dropped out of a case.
        BlockPos left = new BlockPos(100_100 * 16 + 1, 66, 3);
        overworld.setBlockAndUpdate(left, PortalPlaceholderBlock.instance.defaultBlockState());
        // No portal has dropped out of a case yet, so this afterUnpacking must leave the
        // placeholder.
        IPShipPortalPocketCases.afterUnpacking(overworld, ship);
        assertSame(PortalPlaceholderBlock.instance, overworld.getBlockState(left).getBlock());
        IPShipPortalPocketCases.onUnpackedPortal(portal);
        // After onUnpackedPortal is reported, the same call must clear the placeholder to air.
        IPShipPortalPocketCases.afterUnpacking(overworld, ship);
        assertFalse(overworld.getBlockState(left).is(PortalPlaceholderBlock.instance));
        assertSame(Blocks.AIR, overworld.getBlockState(left).getBlock());
    }
}
