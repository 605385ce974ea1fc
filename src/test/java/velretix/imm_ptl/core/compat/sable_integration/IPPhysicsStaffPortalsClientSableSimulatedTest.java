package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffClientHandler;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.PortalViewScene;
import velretix.q_misc_util.my_util.DQuaternion;

/** The client's physics staff through portals, in the game started with Sable, Create and Simulated. */
@Tag("sable-simulated")
class IPPhysicsStaffPortalsClientSableSimulatedTest {
    private static final int PLOT = 25_500 * 4;

    /** A one-block ship of plot chunk x, its block's corner at the given world point. */
    private static ClientSubLevel ship(ClientLevel level, UUID id, int plotChunkX, Vec3 corner) {
        int x = plotChunkX * 16;
        level.setBlock(new BlockPos(x, 64, 0), Blocks.STONE.defaultBlockState(), 3);
        Pose3d pose = new Pose3d();
        pose.position().set(corner.x, corner.y, corner.z);
        pose.rotationPoint().set(x, 64, 0);
        ClientSubLevel ship = new ClientSubLevel(level, id, new ChunkPos(plotChunkX, 0), 4, new BoundingBox3d(x, 64, 0, x + 1, 65, 1), pose);
        ClientSubLevelContainer container = ClientSubLevelContainer.getContainer(level);
        (container != null ? container : new ClientSubLevelContainer(level)).addSubLevel(ship);
        return ship;
    }

    @Test
    void theStaffGrabsAShipSeenThroughAPortalAndTheDragFollowsTheShipIntoAnotherWorld() {
        TestGame.get();
        LocalPlayer player = Minecraft.getInstance().player;
        ClientLevel home = Minecraft.getInstance().level;
        float yRot = player.getYRot();
        float xRot = player.getXRot();
        // The player looks along -z at a portal 3 blocks ahead; 3 blocks behind it, in the nether, a ship.
        player.setYRot(180);
        player.setXRot(0);
        Vec3 eye = player.getEyePosition();
        Vec3 behind = new Vec3(0, 120, 0);
        Portal portal = PortalViewScene.portal(home, eye.add(0, 0, -3), Level.NETHER, behind);
        UUID id = UUID.randomUUID();
        ClientSubLevel ship = ship(ClientWorldLoader.getWorld(Level.NETHER), id, PLOT, behind.add(-0.5, -0.5, -4));
        PhysicsStaffClientHandler handler = new PhysicsStaffClientHandler();
        try {
            handler.use(player);
            PhysicsStaffClientHandler.ClientDragSession session = handler.getDragSession();
            assertSame(ship, session.dragSubLevel());
            // Held at the distance the player sees the grabbed face at: 3 to the portal, 3 beyond.
            assertEquals(6, session.distance(), 1e-6);
            // The use is over: its pick no longer chooses the ship of a later grab.
            assertNull(IPPhysicsStaffPortalsClient.pickedShip(null));

            // The server moves the ship into the player's world, its plot 8 chunks on; a tick
            // finds it there and drags it on from the shifted anchor.
            IPPhysicsStaffPortalsClient.RemoteCallables.onShipMoved(id, home.dimension(), new BlockPos(128, 0, 0),
                behind, eye.add(0, 0, -3), DQuaternion.identity, 1);
            ClientSubLevel moved = ship(home, id, PLOT + 8, eye.add(-0.5, -0.5, -7));
            ship.markRemoved();
            handler.tick();
            assertSame(moved, handler.getDragSession().dragSubLevel());
            assertEquals(new Vector3d(session.dragLocalAnchor()).add(128, 0, 0), handler.getDragSession().dragLocalAnchor());
        } finally {
            portal.discard();
            player.setYRot(yRot);
            player.setXRot(xRot);
        }
    }
}
