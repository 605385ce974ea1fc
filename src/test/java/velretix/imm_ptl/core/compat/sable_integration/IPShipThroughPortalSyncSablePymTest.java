package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.misterblusky9.pym.internal.scale.ScaleState;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;

/** With Pym, the scale of a ship in the nether reaches the player who sees it through a portal from the overworld. */
@Tag("sable-pym")
class IPShipThroughPortalSyncSablePymTest {
    private final MinecraftServer server = TestGame.get().server();
    private final ServerLevel nether = server.getLevel(Level.NETHER);

    @Test
    void aShipResizedInTheNetherReachesItsPortalViewer() {
        ServerSubLevel ship = shipSeenThroughAPortal(7400, 54, 1);
        IPPymCompat.resizeNow(ship, 2, new Vector3d(ship.logicalPose().position()));
        assertEquals(2, ScaleState.sentScale(ship.getUniqueId()), 1e-9);
    }

    @Test
    void aShipSeenThroughAPortalGetsItsScaleByTheHandshake() {
        // A ship beside the player gives his client a container of its level's ships.
        TestShips.ship(server.overworld(), (25_001 + 57) * 4, new Vec3(7600, 100, 7005));
        ServerSubLevel ship = shipSeenThroughAPortal(7600, 56, 3);
        assertEquals(3, ScaleState.sentScale(ship.getUniqueId()), 1e-9);
    }

    /** A ship of the scale in the nether, seen for 20 ticks by the player through a portal 2.5 blocks ahead of him at x. */
    private ServerSubLevel shipSeenThroughAPortal(int x, int index, double scale) {
        ServerTeleportationManager.of(server).forceTeleportPlayer(TestGame.get().player(), Level.OVERWORLD, new Vec3(x + 0.5, 100, 7000.5));
        Portal portal = new Portal(Portal.ENTITY_TYPE, server.overworld());
        portal.setOriginPos(new Vec3(x + 3, 101, 7000.5));
        portal.setOrientation(new Vec3(0, 0, 1), new Vec3(0, 1, 0));
        portal.setSize(2, 3);
        portal.setDestDim(Level.NETHER);
        portal.setDestination(new Vec3(x, 80, 900));
        server.overworld().addFreshEntity(portal);
        int plotChunk = (25_001 + index) * 4;
        nether.setBlock(new BlockPos(plotChunk * 16, 64, 0), Blocks.STONE.defaultBlockState(), 3);
        ServerSubLevel ship = TestShips.ship(nether, plotChunk, new Vec3(x + 5, 80, 900));
        ship.logicalPose().scale().set(scale);
        TestGame.run("tick 20");
        return ship;
    }
}
