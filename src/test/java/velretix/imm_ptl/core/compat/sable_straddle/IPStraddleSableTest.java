/*
 * Runs ships against portals in the full server with straddling switched on and checks each stage.
 * These are a session opening while a ship straddles, the hand-off once it is wholly past, refusal
 * toward an unloaded dimension and reopening from saved data. Further checks cover frame blocks
 * let through, a seat proxy for a rider, landing on the cut ship, no flying kick on the far image,
 * wake-ups from blocks set there and client entity drawing. Most tests build a ship with
 * shipAndPortal and push its x one block per server tick, so detection and sessions run inside
 * normal ticks.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestMob;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleClientSessions;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * A ship straddling a portal with the own physics backend (entities collide with its half on their
 * side, a player on its far half is not kicked for flying, a block set at the far half wakes it, its
 * entities are drawn only on the side kept), in the game started with Sable (a JVM
 * of its own, see mod/pom.xml).
 */
@Tag("sable")
class IPStraddleSableTest {
    private final MinecraftServer server = TestGame.get().server();

    private final ServerLevel overworld = server.overworld();

    /** A 4-block stone cube ship at x, z and a portal 10 blocks along +x into the dimension. */
    private Portal shipAndPortal(int slot, int z, ResourceKey<Level> destination) {
        // Straddling must be on and report itself available, or the test stops before anything is
        // built.
        IPStraddle.setEnabled(server, true);
        assertTrue(IPStraddle.isAvailable());
        // Each test passes its own slot and z, so the ships and portals of different tests stay
        // apart in the shared world.
        return TestShips.shipBeforePortal(overworld, slot, z, destination);
    }

    @Test
    void aShipStraddlingAPortalHasASessionWithItsImageAndIsHandedOffOnceWhollyPast() {
        ServerLevel nether = server.getLevel(Level.NETHER);
        Portal portal = shipAndPortal(40, 4000, Level.NETHER);
        // The ship is found by a block in its plot, whose x starts at (25_001 + slot) * 64, here
        // (25_001 + 40) * 64.
        ServerSubLevel ship = (ServerSubLevel) Sable.HELPER.getContaining(overworld, new BlockPos((25_001 + 40) * 64, 64, 0));
        UUID id = ship.getUniqueId();
        IPStraddleSessions.Key key = new IPStraddleSessions.Key(id, portal.getUUID());

        boolean straddled = false;
        // The loop also ends as soon as the overworld container stops holding this ship, which is
        // how a hand-off before x 4016 shows.
        for (int x = 4000; x <= 4016 && TestShips.container(overworld).getSubLevel(id) == ship; x++) {
            ship.logicalPose().position().x = x;
            server.tickServer();
            if (IPStraddleSessions.has(key)) {
                straddled = true;
                assertTrue(IPStraddle.straddles(ship));
                // Every open session, not only this one, must hold a non-negative image handle.
                IPStraddleSessions.forEach(session -> assertTrue(session.imageHandle >= 0));
                // The session is written to the world's saved sessions while it is open, which the
                // reopening test below relies on.
                assertTrue(IPStraddleSavedSessions.of(server).has(id, portal.getUUID()));
                // The client was told by remote call, and draws the session.
                assertTrue(IPStraddleClientSessions.renderSessions().stream().anyMatch(s -> s.ship().equals(id) && s.portal().equals(portal.getUUID())));
            }
        }

        assertTrue(straddled, "a session was open while the ship straddled the portal");
        // Once the loop ends, the ship exists only in the nether and its session key is gone.
        assertNull(TestShips.container(overworld).getSubLevel(id));
        assertNotNull(TestShips.container(nether).getSubLevel(id), "handed off to the nether");
        assertFalse(IPStraddleSessions.has(key));
    }

    @Test
    void aWalkerStraddlingALitFrameIsHandedOffOnceAndNotBackThroughTheFarSidesTwin() {
        UUID id = TestShips.walkerThroughLitFrame(5000, 4, true, "5003 66 19 north");
        assertNotNull(TestShips.container(server.getLevel(Level.NETHER)).getSubLevel(id));
    }

    @Test
    void aShipWhoseDestinationIsNotLoadedIsRefusedAndPushedBack() {
        // No level is created under this key, so the portal leads to a dimension that is never
        // loaded.
        ResourceKey<Level> nowhere = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("ip_aeronautics", "nowhere"));
        shipAndPortal(41, 4100, nowhere);
        ServerSubLevel ship = (ServerSubLevel) Sable.HELPER.getContaining(overworld, new BlockPos((25_001 + 41) * 64, 64, 0));
        for (int x = 4000; x <= 4016; x++) {
            ship.logicalPose().position().x = x;
            server.tickServer();
        }
        // The very same object stays in the overworld: it was neither handed off nor replaced.
        assertSame(ship, TestShips.container(overworld).getSubLevel(ship.getUniqueId()));
        // A negative x velocity is opposite to the +x pushes, so the ship was sent back out.
        assertTrue(ship.latestLinearVelocity.x < 0, "pushed back out of the portal: " + ship.latestLinearVelocity);
    }

    /** The key of the session of the slot's ship, moved along +x until it straddles its portal, then one block on. */
    private IPStraddleSessions.Key straddling(int slot, int z) {
        Portal portal = shipAndPortal(slot, z, Level.NETHER);
        ServerSubLevel ship = (ServerSubLevel) Sable.HELPER.getContaining(overworld, new BlockPos((25_001 + slot) * 64, 64, 0));
        IPStraddleSessions.Key key = new IPStraddleSessions.Key(ship.getUniqueId(), portal.getUUID());
        // x climbs from 4000 to 4016 at most and stops at the first tick that opened the session.
        for (int x = 4000; !IPStraddleSessions.has(key) && x <= 4016; x++) {
            ship.logicalPose().position().x = x;
            server.tickServer();
        }
        // One block on, the ship is across the plane.
        ship.logicalPose().position().x += 1;
        // This extra tick makes the check below see a session that is still open once the ship is
        // past the plane, not only one just opened.
        server.tickServer();
        assertTrue(IPStraddleSessions.has(key));
        return key;
    }

    @Test
    void aSessionOpenWhenTheServerStoppedIsReopenedFromTheSavedData() {
        IPStraddleSessions.Key key = straddling(42, 4200);

        // What the server's stop clears; the saved data stays with the world.
        IPStraddle.clearState();
        assertFalse(IPStraddleSessions.has(key));
        // A single tick is enough to reopen the session from the saved data.
        server.tickServer();
        assertTrue(IPStraddleSessions.has(key), "reopened from the saved sessions");
    }

    @Test
    @SuppressWarnings("unchecked")
    void aShipStuckInThePortalsFrameIsLetThroughItsFrameBlocks() throws Exception {
        Portal portal = shipAndPortal(43, 4300, Level.NETHER);
        // The portal's origin is its centre, so the 2 x 2 opening covers y 101 to 103 and z 4301
        // to 4303.
        portal.setSize(2, 2);
        portal.setOriginPos(new Vec3(4010, 102, 4302));
        // A stone frame around the 2 x 2 opening, in the plane; the 4-block ship presses into it.
        for (BlockPos pos : BlockPos.betweenClosed(4009, 100, 4300, 4009, 103, 4303)) {
            // Only the border of the 4 x 4 square is set, leaving the 2 x 2 middle open.
            if (pos.getY() == 100 || pos.getY() == 103 || pos.getZ() == 4300 || pos.getZ() == 4303) {
                overworld.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            }
        }
        ServerSubLevel ship = (ServerSubLevel) Sable.HELPER.getContaining(overworld, new BlockPos((25_001 + 43) * 64, 64, 0));
        // The cube spans x 4006 to 4010, so it already overlaps the frame blocks at x 4009 over
        // the twelve ticks that follow.
        ship.logicalPose().position().x = 4006;
        for (int i = 0; i < 12; i++) {
            server.tickServer();
        }

        // LET_THROUGH is private and is read by reflection, as a map from ship id to the frame
        // block positions let through.
        Field letThrough = IPStraddleController.class.getDeclaredField("LET_THROUGH");
        letThrough.setAccessible(true);
        Set<BlockPos> frame = ((Map<UUID, Set<BlockPos>>) letThrough.get(null)).get(ship.getUniqueId());
        // (4009, 100, 4301) is a bottom frame block just under the opening, inside the ship's
        // 4-block face.
        assertTrue(frame != null && frame.contains(new BlockPos(4009, 100, 4301)), "let through " + frame);
    }

    @Test
    void aSeatedPlayerWhoseEyePassesThePlaneGoesThroughOnASeatProxy() {
        Portal portal = shipAndPortal(44, 4400, Level.NETHER);
        int plotX = (25_001 + 44) * 64;
        ServerSubLevel ship = (ServerSubLevel) Sable.HELPER.getContaining(overworld, new BlockPos(plotX, 64, 0));
        ServerPlayer player = TestGame.get().player();
        // x 4003.5 is 3.5 past the ship's start at 4000, and y 104 is its top, where the seat
        // below is shown.
        ServerTeleportationManager.of(server).forceTeleportPlayer(player, Level.OVERWORLD, new Vec3(4003.5, 104, 4402.5));
        // A seat on the ship's deck: an entity in the ship's plot, which the player rides.
        Entity seat = EntityType.BLOCK_DISPLAY.create(overworld);
        // The cube fills plot y 64 to 67, shown at world y 100 to 104, so plot y 68 is the deck at
        // world 104.
        seat.moveTo(plotX + 3.5, 68, 2.5);
        overworld.addFreshEntity(seat);
        // Forced, so the ride starts whatever the seat entity would normally allow.
        player.startRiding(seat, true);
        // Stops as soon as the player leaves the overworld.
        for (int x = 4000; x <= 4008 && player.level() == overworld; x++) {
            ship.logicalPose().position().x = x;
            // The seated player is where the ship shows the seat.
            player.moveTo(x + 3.5, 104, 4402.5);
            server.tickServer();
        }

        // After the crossing the player is in the nether and rides a tagged seat proxy, not the
        // seat left in the plot.
        assertSame(server.getLevel(Level.NETHER), player.level());
        assertTrue(player.getVehicle() != null && IPSeatProxies.isServerProxy(player.getVehicle().getUUID()));
        assertTrue(player.getVehicle().getTags().contains("ip_aeronautics_seat_proxy"));
        player.stopRiding();
        // Sending the player back to spawn lets later tests start from the same place.
        ServerTeleportationManager.of(server).forceTeleportPlayer(player, Level.OVERWORLD, new Vec3(0.5, 64, 0.5));
    }

    @Test
    void anEntityFallingOntoAStraddlingShipLandsOnItsHalfOnThisSideAndFallsPastTheOther() {
        SubLevel ship = TestShips.container(overworld).getSubLevel(straddling(70, 7000).ship());
        // The ship spans x 4007 to 4011, its top at y 104; the plane is at x 4010.
        assertEquals(4007, ship.logicalPose().position().x, 1e-9);
        TestMob kept = new TestMob(TestMob.TYPE, overworld);
        kept.setPos(4009, 105, 7002);
        // A 2-block drop from y 105 ends at 103 when nothing below stops it.
        kept.move(MoverType.SELF, new Vec3(0, -2, 0));
        TestMob cut = new TestMob(TestMob.TYPE, overworld);
        cut.setPos(4011, 105, 7002);
        cut.move(MoverType.SELF, new Vec3(0, -2, 0));

        // The kept mob stops on the deck at 104, on the ground and tracked by the ship; the cut
        // mob falls the full 2 blocks.
        assertEquals(104, kept.getY(), 1e-6);
        assertTrue(kept.onGround());
        assertEquals(ship, Sable.HELPER.getTrackingSubLevel(kept));
        assertEquals(103, cut.getY(), 1e-6);
    }

    @Test
    void aPlayerStandingOnTheFarHalfIsNotKickedForFlying() {
        straddling(71, 7100);
        ServerLevel nether = server.getLevel(Level.NETHER);
        // The far half's image in the nether is picked out by z, since the images of other tests'
        // ships lie in other z ranges.
        AABB image = IPStraddleCut.projectionsInto(nether).stream().map(IPStraddleCut.Projection::mappedBounds)
            .filter(bounds -> bounds.minZ > 7090 && bounds.maxZ < 7110).findFirst().orElseThrow();
        ServerPlayer player = TestGame.get().player();
        // Half a block inside the image's +x edge, on its top face and at its z centre.
        ServerTeleportationManager.of(server).forceTeleportPlayer(player, Level.NETHER, new Vec3(image.maxX - 0.5, image.maxY, image.getCenter().z));
        // With flight disallowed, staying connected through 100 ticks on the image shows the image
        // counts as ground. The finally block restores flight for the other tests.
        server.setFlightAllowed(false);
        try {
            for (int i = 0; i < 100; i++) {
                server.tickServer();
            }
        } finally {
            server.setFlightAllowed(true);
        }
        assertFalse(player.hasDisconnected());
        ServerTeleportationManager.of(server).forceTeleportPlayer(player, Level.OVERWORLD, new Vec3(0.5, 64, 0.5));
    }

    @Test
    void aBlockSetAtTheFarHalfWakesTheShip() {
        SubLevel ship = TestShips.container(overworld).getSubLevel(straddling(72, 7200).ship());
        ServerLevel nether = server.getLevel(Level.NETHER);
        AABB image = IPStraddleCut.projectionsInto(nether).stream().map(IPStraddleCut.Projection::mappedBounds)
            .filter(bounds -> bounds.minZ > 7190 && bounds.maxZ < 7210).findFirst().orElseThrow();
        RapierPhysicsPipeline pipeline = (RapierPhysicsPipeline) SubLevelPhysicsSystem.get(overworld).getPipeline();

        // The stone goes at the image's top centre in the nether, not in the overworld where the
        // ship itself lives.
        nether.setBlockAndUpdate(BlockPos.containing(image.getCenter().x, image.maxY, image.getCenter().z), Blocks.STONE.defaultBlockState());
        // The check reads the overworld pipeline's set of woken ships.
        assertTrue(pipeline.woken().contains(ship));
    }

    @Test
    void aShipsEntityIsDrawnOnlyOnTheSideOfThePlaneItKeeps() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.joinLocalServer(TestGame.get().player());
        ClientLevel level = minecraft.level;
        // A one-block ship at world z -2 to -1 cut by the portal at z -1.5; plot z 0 shows at world z -2.
        TestShips.clientStraddle(level, Level.NETHER, 100_098, DQuaternion.identity);
        int plotX = 100_098 * 16;
        Entity near = EntityType.BLOCK_DISPLAY.create(level);
        near.setPos(plotX + 0.5, 65, 0.0);
        level.addFreshEntity(near);
        Entity far = EntityType.BLOCK_DISPLAY.create(level);
        far.setPos(plotX + 0.5, 65, 20);
        level.addFreshEntity(far);

        // A rendered client tick fills the renderer's list of drawn entities read below.
        minecraft.runTick(true);
        assertTrue(minecraft.levelRenderer.drawnEntities().contains(near));
        assertFalse(minecraft.levelRenderer.drawnEntities().contains(far));
    }
}
