/*
 * Tests the server side of physics-staff drags on a ship that lives in the nether, grabbed through
 * an overworld portal. grabThroughPortal spawns a portal just ahead of the player and calls grab
 * with a link chain naming that portal. Each test then starts a drag on the nether's staff handler
 * for the player and ship. The first test checks that dragLevel reports the nether only until
 * stopDragging. The second checks that a re-issued drag and a tick keep the session's first plot
 * anchor.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.compat.mixin_create.IPPhysicsStaffDragSessionAccessor;
import velretix.imm_ptl.core.compat.mixin_create.IPPhysicsStaffServerHandlerAccessor;
import velretix.imm_ptl.core.portal.Portal;

/** The physics staff's drags across portals, in the game started with Sable, Create and Simulated. */
@Tag("sable-simulated")
class IPPhysicsStaffPortalsSableSimulatedTest {
    /**
     * All fields come from the one shared TestGame, so both tests act on the same server, nether
     * and player.
     */
    private final MinecraftServer server = TestGame.get().server();
    private final ServerLevel nether = server.getLevel(Level.NETHER);
    private final ServerPlayer player = TestGame.get().player();

    @Test
    void aDragStoppedByItsHandlerTakesItsGrabAcrossThePortalWithIt() {
        // Each test uses its own plot chunk and position (25_300 * 4 at x -3000 here, 25_302 * 4
        // at -3100 below), so their ships do not overlap.
        ServerSubLevel ship = TestShips.ship(nether, 25_300 * 4, new Vec3(-3000, 80, 0));
        Portal portal = grabThroughPortal(ship);
        PhysicsStaffServerHandler handler = PhysicsStaffServerHandler.get(nether);
        // The drag goes to the nether's handler, the world the ship is in, with goal (0, 0, 3) and
        // a zero anchor.
        handler.drag(player.getUUID(), ship.getUniqueId(), new Vector3d(0, 0, 3), new Vector3d(), new Quaterniond());
        try {
            assertSame(nether, IPPhysicsStaffPortals.dragLevel(player, ship.getUniqueId()));
            handler.stopDragging(player.getUUID());
            // No grab left: the ship is dragged only from its own world again.
            assertNull(IPPhysicsStaffPortals.dragLevel(player, ship.getUniqueId()));
        } finally {
            portal.discard();
        }
    }

    /** The player drags from his side of the portal: the handler's tick keeps the drag, and a re-issued drag keeps its anchor. */
    @Test
    void aDragThroughAPortalGoesOnFromThePlayersSideWithTheAnchorItTookFirst() {
        ServerSubLevel ship = TestShips.ship(nether, 25_302 * 4, new Vec3(-3100, 80, 0));
        Portal portal = grabThroughPortal(ship);
        PhysicsStaffServerHandler handler = PhysicsStaffServerHandler.get(nether);
        // The anchor (1, 2, 3) of this first drag is the value the assertion expects to survive.
        handler.drag(player.getUUID(), ship.getUniqueId(), new Vector3d(0, 0, 3), new Vector3d(1, 2, 3), new Quaterniond());
        try {
            // The second drag brings a new goal and the anchor (9, 9, 9), which must not replace
            // the first one.
            handler.drag(player.getUUID(), ship.getUniqueId(), new Vector3d(0, 0, 4), new Vector3d(9, 9, 9), new Quaterniond());
            handler.tick();

            // Sessions are keyed by player UUID and read through the mixin accessor interfaces.
            Object session = ((IPPhysicsStaffServerHandlerAccessor) handler).ip_getDraggingSessions().get(player.getUUID());
            assertEquals(new Vector3d(1, 2, 3), ((IPPhysicsStaffDragSessionAccessor) session).ip_getPlotAnchor());
        } finally {
            // Stopping in finally keeps the session from lasting into later tests on the shared
            // handler.
            handler.stopDragging(player.getUUID());
            portal.discard();
        }
    }

    /** The client's press grabs the ship seen through a portal before the player. */
    private Portal grabThroughPortal(ServerSubLevel ship) {
        // The portal is centred one block up and 3 ahead along +z. Its axes x and y make it face
        // along z, and it is 4 by 4.
        Portal portal = new Portal(Portal.ENTITY_TYPE, player.serverLevel());
        portal.setOriginPos(player.position().add(0, 1, 3));
        portal.setOrientation(new Vec3(1, 0, 0), new Vec3(0, 1, 0));
        portal.setSize(4, 4);
        portal.setDestDim(Level.NETHER);
        // The exit lies 5 blocks along -z from the first test's ship at (-3000, 80, 0).
        portal.setDestination(new Vec3(-3000, 80, -5));
        player.serverLevel().addFreshEntity(portal);
        // The client's press names the portal the ship is seen through.
        CompoundTag link = new CompoundTag();
        // A link names the portal by UUID, plus the player's dimension as a resource-location
        // string. The links list is wrapped in a chain tag for grab.
        link.putUUID("portal", portal.getUUID());
        link.putString("dim", player.level().dimension().location().toString());
        ListTag links = new ListTag();
        links.add(link);
        CompoundTag chain = new CompoundTag();
        chain.put("links", links);
        // The grab names the nether as the ship's world.
        IPPhysicsStaffPortals.RemoteCallables.grab(player, ship.getUniqueId(), Level.NETHER, chain);
        return portal;
    }
}
