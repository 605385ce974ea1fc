package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.handle.HandleBlockEntity;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.compat.mixin_create.IPPhysicsStaffDragSessionAccessor;
import velretix.imm_ptl.core.compat.mixin_create.IPPhysicsStaffServerHandlerAccessor;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddle;
import velretix.imm_ptl.core.portal.Portal;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * A player holding a ship's handle and dragging it with the physics staff while it crosses a
 * portal in one step, in the game started with Sable, Create and Simulated (a JVM of its own, see
 * mod/pom.xml): the hold and the drag follow the ship into the nether.
 */
@Tag("sable-simulated")
class IPShipHoldsAcrossPortalsSableSimulatedTest {
    @Test
    void aHeldHandleAndAStaffDragFollowTheirShipThroughThePortal() {
        MinecraftServer server = TestGame.get().server();
        ServerLevel overworld = server.overworld();
        ServerLevel nether = server.getLevel(Level.NETHER);
        ServerPlayer player = TestGame.get().player();
        IPStraddle.setEnabled(server, false);
        TestShips.container(nether);
        int plotChunk = 25_100 * 4;
        for (BlockPos pos : BlockPos.betweenClosed(plotChunk * 16, 64, 0, plotChunk * 16 + 3, 67, 3)) {
            overworld.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        ServerSubLevel ship = TestShips.ship(overworld, plotChunk, new Vec3(4000, 100, 4000));
        Portal portal = new Portal(Portal.ENTITY_TYPE, overworld);
        portal.setOriginPos(new Vec3(4010, 102, 4002));
        portal.setOrientation(new Vec3(0, 0, 1), new Vec3(0, 1, 0));
        portal.setSize(8, 8);
        portal.setDestDim(Level.NETHER);
        portal.setDestination(new Vec3(600, 80, 4000));
        portal.setRotation(DQuaternion.rotationByDegrees(new Vec3(0, 1, 0), 90));
        overworld.addFreshEntity(portal);

        // The player holds a handle on the ship and drags it with the staff, both in its world.
        BlockPos handle = new BlockPos(plotChunk * 16 + 1, 67, 1);
        IPHandlePortals.RemoteCallables.hold(player, ship.getUniqueId(), Level.OVERWORLD, handle, new CompoundTag());
        Vector3d anchor = new Vector3d(plotChunk * 16 + 1.5, 67.5, 1.5);
        PhysicsStaffServerHandler.get(overworld).drag(player.getUUID(), ship.getUniqueId(), new Vector3d(0, 0, 3), anchor, new Quaterniond());

        for (int i = 0; i < 8; i++) {
            if (i == 4) {
                ship.logicalPose().position().x += 6;
            }
            server.tickServer();
        }

        ServerSubLevel arrived = (ServerSubLevel) TestShips.container(nether).getSubLevel(ship.getUniqueId());
        assertNotNull(arrived);
        // Packets naming the handle by its old block act on its block in the nether plot.
        BlockPos moved = IPHandlePortals.packetPos(player, handle);
        assertSame(nether, IPHandlePortals.packetLevel(player, handle, overworld));
        assertEquals(Blocks.STONE.defaultBlockState(), nether.getBlockState(moved));
        // The handle in the nether keeps its holder, who is in the overworld, on its check.
        HandleBlockEntity handleEntity = new HandleBlockEntity(moved, Blocks.STONE.defaultBlockState());
        nether.setBlockEntity(handleEntity);
        handleEntity.getPlayers().add(player.getUUID());
        handleEntity.checkPlayers();
        assertEquals(Set.of(player.getUUID()), handleEntity.getPlayers());
        // A goal the player gives in the overworld is mapped out through the portal.
        Vector3d goal = new Vector3d(4008, 101, 4001);
        IPHandlePortals.mapGoal(player.getUUID(), arrived, goal);
        Vec3 expected = portal.transformPoint(new Vec3(4008, 101, 4001));
        assertEquals(expected.x, goal.x, 1e-6);
        assertEquals(expected.z, goal.z, 1e-6);

        // The drag moved to the nether's staff handler, its anchor shifted with the plot, turned.
        assertSame(nether, IPPhysicsStaffPortals.dragLevel(player, ship.getUniqueId()));
        var session = (IPPhysicsStaffDragSessionAccessor) ((IPPhysicsStaffServerHandlerAccessor) PhysicsStaffServerHandler.get(nether))
            .ip_getDraggingSessions().get(player.getUUID());
        assertNotNull(session);
        assertEquals(new Vector3d(anchor).add(moved.getX() - handle.getX(), moved.getY() - handle.getY(), moved.getZ() - handle.getZ()), session.ip_getPlotAnchor());
        assertEquals(0, ((IPPhysicsStaffServerHandlerAccessor) PhysicsStaffServerHandler.get(overworld)).ip_getDraggingSessions().size());
        assertEquals(new Quaterniond().rotateY(Math.toRadians(90)).w, session.ip_getOrientation().w(), 1e-9);
    }
}
