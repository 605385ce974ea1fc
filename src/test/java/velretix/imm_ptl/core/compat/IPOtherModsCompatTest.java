/*
 * Exercises the hooks into other mods with those mods loaded, using TestGame for a server player
 * and the client's overworld and nether. startTheGameWithTheMods hands the client's level to
 * ClientWorldLoader before asking it for the nether, and the static fields then serve every test.
 * Tests that set Minecraft.level or move the player to another dimension restore the overworld in
 * finally. Later tests in the class read those same shared fields.
 */
package velretix.imm_ptl.core.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.enzonic.aeronauticswinds.client.SeasonalFoliageBinder;
import com.euphoriapatches.euphoria_patcher.integration.iris.DimensionShaderRefresh;
import com.sonicether.soundphysics.utils.LevelAccessUtils;
import com.terraformersmc.mod_menu.ModMenu;

import foundry.veil.api.client.render.VeilRenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.karto.mc2.mc2_interactivefoliage.gpu.GpuFoliageRenderer;
import net.karto.mc2.mc2_interactivefoliage.gpu.GpuFoliageSplit;
import net.mehvahdjukaar.vista.common.broadcast.BroadcastManager;
import net.mehvahdjukaar.vista.common.chunk_tracking.ServerCameraChunkManager;
import net.mehvahdjukaar.vista.common.tv.TVBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import toni.sodiumdynamiclights.DynamicLightSource;
import toni.sodiumdynamiclights.SodiumDynamicLights;
import top.leonx.dynlight.sodium.sable.SableSubLevelEventHandler;
import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.chunk_loading.ImmPtlChunkTracking;
import velretix.imm_ptl.core.platform_specific.IPRevampedClientEntry;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;
import velretix.imm_ptl.core.render.renderer.RendererUsingStencil;
import velretix.imm_ptl.core.teleportation.ClientTeleportationManager;

/**
 * The hooks into other mods with those mods loaded (the compat.mods of mod/pom.xml), which stays
 * so for the whole JVM: tagged to run in a JVM of its own.
 */
@Tag("compat-mods")
class IPOtherModsCompatTest {
    private static final Minecraft MINECRAFT = Minecraft.getInstance();
    private static StandInLauncher game;
    private static ClientLevel overworld;
    private static ClientLevel nether;

    @BeforeAll
    static void startTheGameWithTheMods() {
        game = TestGame.get();
        overworld = MINECRAFT.level;
        // As the client start's world loader takes the world the client joined.
        ClientWorldLoader.putWorld(overworld);
        nether = ClientWorldLoader.getWorld(Level.NETHER);
    }

    @Test
    void vistaKeepsTheViewfinderOfAWatchedTvLoadedForThePlayer() {
        ServerPlayer player = game.player();
        ServerLevel level = game.server().overworld();
        UUID feed = UUID.randomUUID();
        // Block 1600 lies in chunk 1600 / 16 = 100, the chunk forced just below.
        BlockPos viewFinder = new BlockPos(1600, 64, 1600);
        BroadcastManager.getInstance(level).registerViewFinder(feed, GlobalPos.of(Level.OVERWORLD, viewFinder));
        level.setChunkForced(100, 100, true);
        TVBlockEntity tv = new TVBlockEntity(new BlockPos(3, 64, 3));
        tv.setLevel(level);
        tv.setFeedId(feed);
        ServerCameraChunkManager.onTvLoaded(tv);
        // Tracking is updated after each step so the watch set reflects the last call.
        ImmPtlChunkTracking.update(game.server());

        // The check below uses chunk 102, 102, two chunks off the viewfinder's chunk 100, 100 on
        // each axis.
        ServerCameraChunkManager.refreshWatchedViewFinders(player, 2, true, false);
        ImmPtlChunkTracking.update(game.server());
        assertTrue(ImmPtlChunkTracking.isPlayerWatchingChunk(player, Level.OVERWORLD, 102, 102));

        ServerCameraChunkManager.onPlayerLeave(player);
        ImmPtlChunkTracking.update(game.server());
        // After the player leaves, even the viewfinder's own chunk is no longer watched by them,
        // though it stays force-loaded.
        assertFalse(ImmPtlChunkTracking.isPlayerWatchingChunk(player, Level.OVERWORLD, 100, 100));
    }

    @Test
    void interactiveFoliageWorksOnlyInThePlayersWorldAndIsSwitchedOffInTheWorldLeft() {
        LevelChunk netherChunk = new LevelChunk(nether, new ChunkPos(0, 0));
        // While the nether is switched in, the draw, block change and chunk discovery all act on a
        // world that is not the player's, and the split leaves nothing to the GPU.
        ClientWorldLoader.withSwitchedWorld(nether, () -> {
            GpuFoliageRenderer.draw(Vec3.ZERO, new Frustum(new Matrix4f(), new Matrix4f()), new Matrix4f(), new Matrix4f());
            GpuFoliageRenderer.onBlockChanged(BlockPos.ZERO);
            GpuFoliageRenderer.discoverChunk(nether, netherChunk);
            assertFalse(GpuFoliageSplit.leaveToGpu(new RenderChunkRegion(nether), new BlockPos(0, 64, 0)));
        });
        // The overworld's draw count is taken after the switched section, so exactly one draw, the
        // one below, must be added to it.
        int draws = GpuFoliageRenderer.stateOf(overworld).draws;
        GpuFoliageRenderer.draw(Vec3.ZERO, new Frustum(new Matrix4f(), new Matrix4f()), new Matrix4f(), new Matrix4f());
        GpuFoliageRenderer.discoverChunk(overworld, new LevelChunk(overworld, new ChunkPos(0, 0)));
        assertFalse(GpuFoliageRenderer.isActiveIn(nether));
        assertEquals(draws + 1, GpuFoliageRenderer.stateOf(overworld).draws);

        LocalPlayer player = MINECRAFT.player;
        // Moving the player to the nether must switch foliage off in the overworld left behind;
        // the finally moves them back for later tests.
        ClientTeleportationManager.changePlayerDimension(player, overworld, nether, player.getEyePosition());
        try {
            assertFalse(GpuFoliageRenderer.isActiveIn(overworld));
        } finally {
            ClientTeleportationManager.changePlayerDimension(player, nether, overworld, player.getEyePosition());
        }
    }

    @Test
    void createAtmosphericsRebuildsTheChunksOnJoiningAndNotOnADimensionChange() {
        LevelRenderer home = MINECRAFT.levelRenderer;
        // The renderer's full rebuild count before and after bindIfNeeded shows exactly one
        // rebuild at joining.
        int homeRebuilds = home.fullRebuilds();
        SeasonalFoliageBinder.bindIfNeeded();
        assertEquals(homeRebuilds + 1, home.fullRebuilds());
        LocalPlayer player = MINECRAFT.player;
        ClientTeleportationManager.changePlayerDimension(player, overworld, nether, player.getEyePosition());
        try {
            // levelRenderer is read again after the change, and its own count must stay the same
            // across bindIfNeeded.
            LevelRenderer away = MINECRAFT.levelRenderer;
            int awayRebuilds = away.fullRebuilds();
            SeasonalFoliageBinder.bindIfNeeded();
            assertEquals(awayRebuilds, away.fullRebuilds());
        } finally {
            ClientTeleportationManager.changePlayerDimension(player, nether, overworld, player.getEyePosition());
        }
    }

    @Test
    void soundPhysicsReadsThePlayersLevelWhileAnotherIsCurrent() {
        // With the nether made current, the proxy must still return the overworld, the level the
        // player is in.
        MINECRAFT.level = nether;
        try {
            assertSame(overworld, LevelAccessUtils.getClientLevelProxy());
        } finally {
            MINECRAFT.level = overworld;
        }
    }

    @Test
    void modMenuListsTheModOnceAndNoneOfItsAliasIds() {
        List<String> entries = new ModMenu().entries();
        // The mod's id appears exactly once, and no id from IP_ALIAS_IDS appears at all.
        assertEquals(1, entries.stream().filter("ip_aeronautics"::equals).count());
        assertTrue(entries.contains("mod_menu"));
        assertTrue(entries.stream().noneMatch(IPRevampedClientEntry.IP_ALIAS_IDS::contains));
    }

    @Test
    void euphoriaPatcherDoesNotRebuildTheShadersOnADimensionChange() {
        // One call runs in the overworld, one with the nether current, then a swap is applied for
        // the nether; none of them may count a rebuild.
        DimensionShaderRefresh.beforePreparePipeline();
        MINECRAFT.level = nether;
        try {
            DimensionShaderRefresh.beforePreparePipeline();
            DimensionShaderRefresh.applySwap("minecraft:the_nether", true);
        } finally {
            MINECRAFT.level = overworld;
        }
        assertEquals(0, DimensionShaderRefresh.rebuilds());
    }

    @Test
    void sodiumDynamicLightsLeaveOutSuppressedSourcesAndListTheRest() {
        SodiumDynamicLights lights = SodiumDynamicLights.get();
        DynamicLightSource lamp = new Lamp(0.5, 64, 0.5, 15);
        DynamicLightSource cutAway = new Lamp(20.5, 64, 0.5, 15);
        lights.addLightSource(lamp);
        lights.addLightSource(cutAway);
        try {
            // Expected level 15 × (1 − 0.5 / 7.75) ≈ 14.03, within 1e-9.
            assertEquals(15 * (1 - 0.5 / 7.75), lights.getDynamicLightLevel(new BlockPos(0, 64, 0)), 1e-9);
            IPDynLightsSuppression.suppressed.add(lamp);
            // Suppressing the lamp drops its block to 0, which also shows cutAway adds nothing
            // there, while cutAway still lights its own block.
            assertEquals(0, lights.getDynamicLightLevel(new BlockPos(0, 64, 0)));
            assertTrue(lights.getDynamicLightLevel(new BlockPos(20, 64, 0)) > 0);
            List<DynamicLightSource> seen = new ArrayList<>();
            ((IPSodiumDynamicLightsExt) lights).ip_forEachSource(seen::add);
            assertEquals(2, seen.size());
        } finally {
            IPDynLightsSuppression.suppressed.clear();
            lights.removeLightSource(lamp);
            lights.removeLightSource(cutAway);
        }
    }

    @Test
    void createDynamicLightsKeepsEveryFourthBlockOfAShipPortalAsLightSource() {
        LevelChunkSection section = new LevelChunkSection();
        for (int x = 0; x < 8; x++) {
            // Eight placeholders along x 0..7 at y 8, z 3, each with axis Z.
            section.setBlockState(x, 8, 3, PortalPlaceholderBlock.instance.defaultBlockState()
                .setValue(PortalPlaceholderBlock.AXIS, Direction.Axis.Z));
        }
        Map<BlockPos, Integer> sources = SableSubLevelEventHandler.scanChunk(BlockPos.ZERO, section);
        // Only x 0 and x 4 come back, every fourth block, each with level 11.
        assertEquals(Map.of(new BlockPos(0, 8, 3), 11, new BlockPos(4, 8, 3), 11), sources);
    }

    @Test
    void veilIsToldTheMainFramebufferSizeWhenTheStencilRendererGivesItAStencilBuffer() {
        // Constructing the renderer is enough to give the main target a stencil buffer and pass
        // its width and height to Veil.
        new RendererUsingStencil();
        assertTrue(IPPortingLibCompat.getIsStencilEnabled(MINECRAFT.getMainRenderTarget()));
        assertEquals(MINECRAFT.getMainRenderTarget().width, VeilRenderSystem.screenWidth());
        assertEquals(MINECRAFT.getMainRenderTarget().height, VeilRenderSystem.screenHeight());
    }

    /**
     * The components are named after DynamicLightSource's methods, so the record's generated
     * accessors implement them.
     */
    private record Lamp(double sdl$getDynamicLightX, double sdl$getDynamicLightY, double sdl$getDynamicLightZ,
                        int sdl$getLuminance) implements DynamicLightSource {
    }
}
