package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.letitwalk.client.PilotInput;
import dev.letitwalk.content.WalkerCoreBlockEntity;
import dev.letitwalk.network.WalkerControlPayload;
import dev.letitwalk.walker.LegRuntime;
import dev.letitwalk.walker.WalkerClimb;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.compat.mixin_sable.IPPilotInputAccessor;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddle;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.teleportation.ClientTeleportationManager;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * A Let It Walk walker on a Sable ship beside a portal into the nether that turns a quarter: its
 * legs, terrain probe and climb reach the ground past the portal (the walker mixins), and its pilot
 * steers it from the far side after going through (the control payload mixin).
 */
@Tag("sable")
class IPWalkerPortalsSableTest {
    private static final int PLOT_CHUNK = (25_001 + 61) * 4;
    private static WalkerCoreBlockEntity core;
    private static ServerSubLevel hull;
    private static Portal portal;

    private final MinecraftServer server = TestGame.get().server();
    private final ServerLevel overworld = server.overworld();
    private final ServerLevel nether = server.getLevel(Level.NETHER);

    /** The walker at (9000, 100, 8000), a portal 6 blocks along +x facing it, stone in the nether past it. */
    private void walker() {
        if (core != null) {
            return;
        }
        TestShips.container(nether);
        for (BlockPos pos : BlockPos.betweenClosed(PLOT_CHUNK * 16, 64, 0, PLOT_CHUNK * 16 + 3, 67, 3)) {
            overworld.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        hull = TestShips.ship(overworld, PLOT_CHUNK, new Vec3(9000, 100, 8000));
        core = new WalkerCoreBlockEntity(new BlockPos(PLOT_CHUNK * 16 + 1, 65, 1), Blocks.STONE.defaultBlockState());
        overworld.setBlockEntity(core);
        portal = quarterTurnPortal(new Vec3(9006, 102, 8002), new Vec3(600, 80, 8000));
        // (9008, 101, 8002), 2 blocks through, is (600, 79, 7998) in the nether
        nether.setBlock(new BlockPos(600, 79, 7998), Blocks.STONE.defaultBlockState(), 3);
    }

    /** An 8 x 8 portal facing -x into the nether, turning a quarter: +x through it is -z past it. */
    private Portal quarterTurnPortal(Vec3 origin, Vec3 destination) {
        Portal made = new Portal(Portal.ENTITY_TYPE, overworld);
        made.setOriginPos(origin);
        made.setOrientation(new Vec3(0, 0, 1), new Vec3(0, 1, 0));
        made.setSize(8, 8);
        made.setDestDim(Level.NETHER);
        made.setDestination(destination);
        made.setRotation(DQuaternion.rotationByDegrees(new Vec3(0, 1, 0), 90));
        overworld.addFreshEntity(made);
        return made;
    }

    /** A demo walker built (with the code's own debug command) at 9000, 100, z facing a quarter-turn portal 4 blocks east; its ship's id. */
    private UUID demoWalkerBeforePortal(int z) {
        IPStraddle.setEnabled(server, false);
        quarterTurnPortal(new Vec3(9004, 102, z + 0.5), new Vec3(600, 80, z));
        return TestShips.walker("9000 100 " + z + " east");
    }

    /** The walker core the ship carries in the level. */
    private static WalkerCoreBlockEntity coreOn(ServerLevel level, ServerSubLevel ship) {
        for (BlockEntity blockEntity : level.blockEntities()) {
            if (blockEntity instanceof WalkerCoreBlockEntity found && Sable.HELPER.getContaining(found) == ship) {
                return found;
            }
        }
        return null;
    }

    @Test
    void aDemoWalkerDrivenIntoAPortalWalksItsShipAcrossTurnedWithItsFeet() {
        UUID id = demoWalkerBeforePortal(12000);
        // driven forward at the console, it walks into the portal
        TestGame.get().run("/ip_aeronautics straddle debug walkerdrive 1");
        TestGame.get().run("tick 24");

        assertNull(TestShips.container(overworld).getSubLevel(id));
        ServerSubLevel arrived = (ServerSubLevel) TestShips.container(nether).getSubLevel(id);
        assertNotNull(arrived);
        assertTrue(new Quaterniond(arrived.logicalPose().orientation()).equals(new Quaterniond().rotateY(Math.toRadians(90)), 1e-9));
        // +x through the portal leads out along -z: the ship lies past the destination plane
        assertTrue(arrived.boundingBox().maxZ() <= 12000, "arrived at " + arrived.boundingBox());
        // its core came along with its four feet, each still under a corner of the deck
        WalkerCoreBlockEntity carried = coreOn(nether, arrived);
        assertEquals(4, carried.legs.size());
        Vector3d body = arrived.logicalPose().position();
        for (LegRuntime leg : carried.legs) {
            assertEquals(Math.sqrt(4.25), leg.foot.distanceTo(new Vec3(body.x, body.y, body.z)), 1e-6, "foot at " + leg.foot);
        }
    }

    /** A walker driven at the console through a lit frame into the nether leaves the client's overworld. */
    @Test
    void aWalkerHandedOffToTheNetherLeavesTheClientsOverworld() {
        Minecraft.getInstance().joinLocalServer(TestGame.get().player());
        TestGame.run("/tp 7001 66 26");
        UUID id = TestShips.walkerThroughLitFrame(7000, 2, false, "7001 66 19 north");
        TestGame.run("/tp 0.5 64 0.5");
        assertNotNull(TestShips.container(nether).getSubLevel(id));
        assertNull(ClientSubLevelContainer.getContainer(Minecraft.getInstance().level).getSubLevel(id));
    }

    @Test
    void thePilotSteersTheWalkerAfterItsShipWalkedThroughThePortal() {
        UUID id = demoWalkerBeforePortal(14000);
        IPWalkerPilot.reset();
        ServerPlayer player = TestGame.get().player();
        ServerTeleportationManager.of(server).forceTeleportPlayer(player, Level.OVERWORLD, new Vec3(9003, 101, 14004.5));
        BlockPos controls = coreOn(overworld, (ServerSubLevel) TestShips.container(overworld).getSubLevel(id)).getBlockPos();
        // beside the walker's path, facing +x: the pilot's control packet starts the session
        player.setYRot(-90);
        WalkerControlPayload.drive(new WalkerControlPayload(controls), player);
        TestGame.get().run("/ip_aeronautics straddle debug walkerdrive 1");
        TestGame.get().run("tick 24");
        WalkerCoreBlockEntity carried = coreOn(nether, (ServerSubLevel) TestShips.container(nether).getSubLevel(id));

        // a packet still naming the core block from before the move steers the walker in the
        // nether; facing -x by the portal is facing +z past it
        player.setYRot(90);
        try {
            WalkerControlPayload.drive(new WalkerControlPayload(controls), player);
            assertEquals(0, carried.heading, 1e-3);
        } finally {
            ServerTeleportationManager.of(server).forceTeleportPlayer(player, Level.OVERWORLD, new Vec3(0.5, 64, 0.5));
            IPWalkerPilot.reset();
        }
    }

    @Test
    void legsAndTheTerrainProbeFindTheGroundPastThePortal() {
        IPStraddle.setEnabled(server, true);
        walker();
        LegRuntime leg = new LegRuntime();
        leg.foot = new Vec3(9008, 101.5, 8002);
        core.legs.add(leg);
        try {
            core.tickOnSubLevel(hull);
        } finally {
            core.legs.remove(leg);
            IPStraddle.setEnabled(server, false);
        }
        assertTrue(leg.planted);
        assertNotNull(leg.ground);
        // the top of the nether stone, seen on the walker's side
        assertTrue(leg.ground.point().distanceTo(new Vec3(9008, 102, 8002)) < 1e-6, "ground at " + leg.ground.point());
        assertTrue(leg.ground.normal().distanceTo(new Vec3(0, 1, 0)) < 1e-6);
    }

    @Test
    void theClimbSeesTheLedgePastThePortal() {
        IPStraddle.setEnabled(server, true);
        walker();
        IPWalkerTerrain.begin(core, hull);
        try {
            BlockHitResult hit = WalkerClimb.clip(overworld, hull, new Vec3(9005, 101.5, 8002), new Vec3(9009, 101.5, 8002));
            assertNotNull(hit);
            // the nether stone's face towards the portal, turned back: facing the walker
            assertTrue(hit.getLocation().distanceTo(new Vec3(9007, 101.5, 8002)) < 1e-6, "hit at " + hit.getLocation());
            assertEquals(Direction.WEST, hit.getDirection());
            assertFalse(WalkerClimb.open(overworld, new Vec3(9008, 101.5, 8002)));
            assertTrue(WalkerClimb.open(overworld, new Vec3(9008, 102.5, 8002)));
        } finally {
            IPWalkerTerrain.end();
            IPStraddle.setEnabled(server, false);
        }
    }

    @Test
    void thePilotSteersTheWalkerFromPastThePortal() {
        walker();
        IPWalkerPilot.reset();
        ServerPlayer player = TestGame.get().player();
        WalkerControlPayload controls = new WalkerControlPayload(core.getBlockPos());
        ServerTeleportationManager.of(server).forceTeleportPlayer(player, Level.OVERWORLD, new Vec3(9004, 101, 8002));
        // facing +x, towards the portal
        player.setYRot(-90);
        WalkerControlPayload.drive(controls, player);
        assertEquals(-90, core.heading, 1e-3);
        core.heading = 0;

        // at the portal, as a client crossing it would be
        player.moveTo(9005.5, 101, 8002);
        ServerTeleportationManager.RemoteCallables.onPlayerTeleportedInClient(player, portal.getUUID(), player.getEyePosition());
        // +x through the portal is -z in the nether
        player.setYRot(180);
        try {
            assertEquals(nether, player.level());
            WalkerControlPayload.drive(controls, player);
            assertEquals(-90, core.heading, 1e-3);
        } finally {
            ServerTeleportationManager.of(server).forceTeleportPlayer(player, Level.OVERWORLD, new Vec3(0.5, 64, 0.5));
            IPWalkerPilot.reset();
        }
    }

    @Test
    void thePilotsClientKeepsTheWalkerInReachFromPastThePortal() {
        walker();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.joinLocalServer(TestGame.get().player());
        ClientLevel level = minecraft.level;
        ClientLevel clientNether = ClientWorldLoader.getWorld(Level.NETHER);
        int plotX = 100_093 * 16;
        Pose3d pose = new Pose3d();
        pose.position().set(9000, 100, 8000);
        pose.rotationPoint().set(plotX, 64, 0);
        new ClientSubLevelContainer(level).addSubLevel(new ClientSubLevel(level, UUID.randomUUID(), new ChunkPos(100_093, 0), 4,
            new BoundingBox3d(plotX, 64, 0, plotX + 4, 68, 4), pose));
        BlockPos controls = new BlockPos(plotX + 1, 65, 1);
        WalkerCoreBlockEntity clientCore = new WalkerCoreBlockEntity(controls, Blocks.STONE.defaultBlockState());
        clientCore.heading = 45;
        level.setBlockEntity(clientCore);
        minecraft.player.moveTo(9004, 101, 8002);
        IPPilotInputAccessor.ip_setActive(controls);
        try {
            PilotInput.onClientTick();
            IPPhysicsStaffHooks.onClientPlayerTeleported(portal);
            ClientTeleportationManager.changePlayerDimension(minecraft.player, level, clientNether,
                portal.transformPoint(minecraft.player.getEyePosition()));
            PilotInput.onClientTick();
            // measured from the walker's side of the portal: still in reach, its state read there
            assertEquals(controls, IPPilotInputAccessor.ip_getActive());
            assertEquals(45, PilotInput.status().heading(), 1e-3);
        } finally {
            IPPilotInputAccessor.ip_setActive(null);
        }
    }
}
