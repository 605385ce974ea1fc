package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntityRenderer;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import dev.engine_room.flywheel.api.backend.BackendManager;
import dev.engine_room.flywheel.backend.Backends;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.createmod.catnip.data.Couple;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import velretix.imm_ptl.core.CHelper;
import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.teleportation.ClientTeleportationManager;

/**
 * A carriage running north into a portal in the client's End, on to the nether, as the client
 * ticks its copies: the copy in the nether is placed through the portal, the rider stays on his
 * seat and, once his eye is past the plane, looks through the portal (and the frame is traced);
 * drawn by Create's renderer without Flywheel, the copy is cut at the plane.
 */
@Tag("create")
class IPCreateCarriageRiderClientTest {
    private final Minecraft minecraft = Minecraft.getInstance();

    /** The carriage's copies, and the End's portal at z 10.5 (kept side south) into the nether. */
    private record Scene(Carriage carriage, CarriageContraptionEntity near, CarriageContraptionEntity far, Portal portal) {
        /** The carriage's middle here at the position, its front 2 blocks north of it. */
        void standAt(Vec3 anchor) {
            Carriage.DimensionalCarriageEntity record = carriage.getDimensional(near.level());
            record.positionAnchor = anchor;
            record.rotationAnchors = Couple.create(anchor.add(0, 0, -2), anchor.add(0, 0, 2));
        }
    }

    private static CarriageContraptionEntity copy(Carriage carriage, ClientLevel level) {
        CarriageContraptionEntity copy = new CarriageContraptionEntity(CarriageContraptionEntity.TYPE, level);
        CarriageContraption contraption = new CarriageContraption();
        contraption.getSeats().add(BlockPos.ZERO);
        copy.setContraption(contraption);
        level.addFreshEntity(copy);
        carriage.getDimensional(level).attach(copy);
        return copy;
    }

    /** The wheels stand on track in the End, south of the portal in the client's End at x. */
    private static Scene scene(int x) {
        CreateScenes.server();
        ClientLevel end = ClientWorldLoader.getWorld(Level.END);
        ClientLevel nether = ClientWorldLoader.getWorld(Level.NETHER);
        Portal portal = CreateScenes.portal(end, new BlockPos(x, 64, 10), new BlockPos(x, 64, -20), Level.NETHER, 1);
        CreateScenes.portal(nether, new BlockPos(x, 64, -20), new BlockPos(x, 64, 10), Level.END, -1);
        TrackEdge track = new TrackEdge(new TrackNode(new TrackNodeLocation(x + 0.5, 64, 14).in(Level.END)),
            new TrackNode(new TrackNodeLocation(x + 0.5, 64, 11).in(Level.END)));
        Train train = new Train(Component.literal("Rider"), new TrackGraph());
        Carriage carriage = new Carriage(train, 0, new CarriageBogey(new TravellingPoint(track, 0), new TravellingPoint(track, 1)), null);
        Scene scene = new Scene(carriage, copy(carriage, end), copy(carriage, nether), portal);
        // The graph's nodes at the portal track's faces on both sides.
        carriage.getDimensional(end).pivot = new TrackNodeLocation(x + 0.5, 64, 11).in(Level.END);
        carriage.getDimensional(nether).pivot = new TrackNodeLocation(x + 0.5, 64, -20).in(Level.NETHER);
        return scene;
    }

    /** The client's player, in the End at the position, seated on the copy there; run, then back home. */
    private void seated(Scene scene, Runnable run) {
        LocalPlayer player = minecraft.player;
        ClientLevel home = minecraft.level;
        Vec3 homeEye = player.getEyePosition();
        ClientTeleportationManager.changePlayerDimension(player, home, (ClientLevel) scene.near().level(),
            scene.near().position().add(0, 2, 0));
        scene.near().addSittingPassenger(player, 0);
        try {
            run.run();
        } finally {
            player.stopRiding();
            ClientTeleportationManager.changePlayerDimension(player, minecraft.level, home, homeEye);
        }
    }

    @Test
    void theCopyWithoutWheelsIsPlacedThroughThePortalWhileTheOtherDrawsItsFarHalf() {
        Scene scene = scene(420);
        scene.standAt(new Vec3(420.5, 64, 11.5));
        scene.near().tick();
        scene.far().tick();

        assertEquals(new Vec3(420.5, 64, 11.5), scene.near().position());
        assertSame(scene.portal(), IPCreateCarriageCrossingClient.farHalves().get(scene.near()).portal());
        // The copy in the nether stands where the portal takes the carriage's middle, heading north.
        assertEquals(new Vec3(420.5, 64, -18.5), scene.far().position());
        assertEquals(90, scene.far().yaw, 1e-4);
        IPCreateCarriageCrossing.Crossing back = IPCreateCarriageCrossingClient.crossingOf(scene.far());
        assertEquals(Level.END, back.portal().getDestDim());
        assertEquals(-1, back.keepNormal().z, 1e-9);
    }

    @Test
    void theRiderIsPutBackOnHisSeatAndMovesWithTheCarriage() {
        Scene scene = scene(430);
        scene.standAt(new Vec3(430.5, 64, 12));
        scene.near().tick();
        seated(scene, () -> {
            scene.standAt(new Vec3(430.5, 64, 11.6));
            scene.near().tick();
            LocalPlayer player = minecraft.player;
            assertEquals(scene.near().getPassengerPosition(player, 1), player.position());
            // Last tick he was where the seat was before the carriage moved 0.4 north.
            assertEquals(player.getZ() + 0.4, player.zo, 1e-9);
            assertEquals(player.zo, player.zOld);
        });
    }

    @Test
    void aRiderWhoseEyePassedThePlaneLooksThroughThePortalFromBehindIt() {
        Scene scene = scene(440);
        scene.standAt(new Vec3(440.5, 64, 9.5));
        scene.near().tick();
        seated(scene, () -> {
            scene.near().tick();
            LocalPlayer player = minecraft.player;
            Vec3 eye = player.getEyePosition();
            assertEquals(10, eye.z, 1e-9);
            minecraft.gameRenderer.render(minecraft.getTimer(), true);
            // The camera is pulled back 0.05 south of the plane, so the frame looks through the portal.
            Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
            assertEquals(0, camera.subtract(eye.x, eye.y, 10.55).length(), 1e-9);
        });
    }

    @Test
    void aFrameOfARiderPastThePlaneIsTraced() {
        Scene scene = scene(450);
        scene.standAt(new Vec3(450.5, 64, 9.5));
        scene.near().tick();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        seated(scene, () -> {
            System.setErr(new PrintStream(log, true));
            try {
                minecraft.runTick(true);
            } finally {
                System.setErr(err);
            }
        });
        String trace = log.toString();
        assertTrue(trace.contains("[IPTrainRiderTrace]"), trace);
        assertTrue(trace.contains("seatView " + scene.portal().getId() + " from ("), trace);
        assertTrue(trace.contains("crossPortal true"), trace);
    }

    @Test
    void drawnWithoutFlywheelTheCopyIsCutAtThePlaneWithItsBogeysAlongIt() {
        Scene scene = scene(460);
        // A bogey whose wheels are on the nether's track, where Create turns it east.
        TrackEdge netherTrack = new TrackEdge(new TrackNode(new TrackNodeLocation(460.5, 64, -21).in(Level.NETHER)),
            new TrackNode(new TrackNodeLocation(460.5, 64, -24).in(Level.NETHER)));
        CarriageBogey far = new CarriageBogey(new TravellingPoint(netherTrack, 0), new TravellingPoint(netherTrack, 1));
        far.carriage = scene.carriage();
        scene.carriage().bogeys.setSecond(far);
        scene.carriage().bogeys.getFirst().yaw.setValue(85);
        // One quad on the floor of each block: the carriage's middle block, and one 3 blocks ahead past the plane.
        int[] vertices = new int[32];
        for (int i = 0; i < 4; i++) {
            vertices[i * 8] = Float.floatToRawIntBits(i == 1 || i == 2 ? 1 : 0);
            vertices[i * 8 + 2] = Float.floatToRawIntBits(i >= 2 ? 1 : 0);
        }
        List<BakedQuad> floor = List.of(new BakedQuad(vertices, -1, Direction.UP, null, true, true));
        BlockState state = new Block(BlockBehaviour.Properties.of()).defaultBlockState();
        minecraft.getBlockRenderer().setBlockModel(state, new BakedModel() {
            @Override
            public List<BakedQuad> getQuads(BlockState s, Direction side, RandomSource random, ModelData data, RenderType type) {
                return side == null ? floor : List.of();
            }

            @Override
            public ChunkRenderTypeSet getRenderTypes(BlockState s, RandomSource random, ModelData data) {
                return ChunkRenderTypeSet.none();
            }
        });
        for (BlockPos pos : List.of(BlockPos.ZERO, new BlockPos(3, 0, 0))) {
            scene.near().getContraption().getBlocks().put(pos, new StructureBlockInfo(pos, state, null));
        }
        scene.standAt(new Vec3(460.5, 64, 11.5));
        scene.near().tick();
        CarriageContraptionEntityRenderer renderer = new CarriageContraptionEntityRenderer();
        Vec3 camera = CHelper.getCurrentCameraPos();
        Frustum frustum = new Frustum(new Matrix4f(), new Matrix4f().ortho(-1000, 1000, -1000, 1000, -1000, 1000));
        frustum.prepare(camera.x, camera.y, camera.z);
        assertTrue(renderer.shouldRender(scene.near(), frustum, camera.x, camera.y, camera.z));

        PoseStack pose = new PoseStack();
        pose.translate(scene.near().getX() - camera.x, scene.near().getY() - camera.y, scene.near().getZ() - camera.z);
        BufferBuilder builder = new BufferBuilder(new ByteBufferBuilder(256), VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
        renderer.render(scene.near(), 0, 1, pose, type -> builder, 0);
        // The block ahead lies at z 8.5 .. 9.5, north of the plane at 10.5: only the middle one is drawn.
        List<MeshData.Vertex> kept = builder.buildOrThrow().vertices;
        assertEquals(4, kept.size());
        kept.forEach(v -> assertTrue(v.z + camera.z >= 11.5 - 1e-4, "z " + (v.z + camera.z)));
        // With a Flywheel backend on, Flywheel draws the carriage: Create's vanilla structure drawing is skipped.
        BackendManager.chooseBackend(Backends.INSTANCING);
        try {
            BufferBuilder none = new BufferBuilder(new ByteBufferBuilder(256), VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
            renderer.render(scene.near(), 0, 1, new PoseStack(), type -> none, 0);
            assertNull(none.build());
        } finally {
            BackendManager.chooseBackend(null);
        }
        // Create's heading for the bogey on this side, the carriage's (north) for the one on the nether's track.
        assertEquals(0, renderer.bogeyHeadings.get(0).distance(new Vector3f(
            (float) Math.cos(Math.toRadians(85)), 0, (float) -Math.sin(Math.toRadians(85)))), 1e-5);
        assertEquals(0, renderer.bogeyHeadings.get(1).distance(new Vector3f(0, 0, -1)), 1e-5);

        // Seen through a portal whose view keeps only what lies north of the same plane, the copy is skipped.
        PortalRendering.pushPortalLayer(CreateScenes.portal(ClientWorldLoader.getWorld(Level.NETHER),
            new BlockPos(460, 64, 40), new BlockPos(460, 64, 10), Level.END, 1));
        try {
            assertFalse(renderer.shouldRender(scene.near(), frustum, camera.x, camera.y, camera.z));
        } finally {
            PortalRendering.popPortalLayer();
        }
    }
}
