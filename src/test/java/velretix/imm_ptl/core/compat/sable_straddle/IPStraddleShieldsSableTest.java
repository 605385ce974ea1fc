package velretix.imm_ptl.core.compat.sable_straddle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.anton.shieldgenerators.ShieldRegistry;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.portal.Portal;

/** Shield Generators' shields on a ship straddling a portal, in the game started with Sable and that mod. */
@Tag("sable")
class IPStraddleShieldsSableTest {
    @Test
    void aShieldUpdatedOnAStraddlingShipIsMirroredIntoThePortalsDestination() {
        MinecraftServer server = TestGame.get().server();
        ServerLevel overworld = server.overworld();
        IPStraddle.setEnabled(server, true);
        int plotChunk = (25_001 + 50) * 4;
        Portal portal = TestShips.shipBeforePortal(overworld, 50, 5000, Level.NETHER);
        ServerSubLevel ship = (ServerSubLevel) Sable.HELPER.getContaining(overworld, new BlockPos(plotChunk * 16, 64, 0));
        IPStraddleSessions.Key key = new IPStraddleSessions.Key(ship.getUniqueId(), portal.getUUID());
        for (int x = 4000; !IPStraddleSessions.has(key) && x <= 4016; x++) {
            ship.logicalPose().position().x = x;
            server.tickServer();
        }
        assertTrue(IPStraddleSessions.has(key));

        // The generator on the ship's deck updates its shield, a box around the ship in the world.
        BlockPos generator = new BlockPos(plotChunk * 16 + 1, 67, 1);
        AABB box = new AABB(4004, 99, 4999, 4012, 105, 5005);
        ShieldRegistry.update(overworld, generator, box, box, List.of(), List.of(), ship.logicalPose(), overworld.getGameTime(), 8);

        // The same shield stands at the same block in the nether, its box carried through the portal.
        ShieldRegistry.Shield mirrored = ShieldRegistry.SHIELDS.get(Level.NETHER).get(generator);
        Vec3 min = portal.transformPoint(new Vec3(box.minX, box.minY, box.minZ));
        assertEquals(min.x, mirrored.bounds().minX, 1e-6);
        assertEquals(min.y, mirrored.bounds().minY, 1e-6);
        assertEquals(min.z, mirrored.bounds().minZ, 1e-6);
        assertEquals(min.x, mirrored.rayBounds().minX, 1e-6, "the ray box carried through too");
        assertEquals(8, mirrored.strength());
    }
}
