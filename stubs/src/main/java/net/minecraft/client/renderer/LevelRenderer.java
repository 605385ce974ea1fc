// Stand-in for Minecraft's LevelRenderer: one per client level it draws. It keeps the level it was
// given and the culling frustum fields (captured frustum, its position and corner points) that
// capturing and killing the frustum set; drawing the level builds the sections marked dirty
// (compileSections), sets up terrain fog and posts each
// render stage, through the Iris pipeline when a pack is in use, with Sodium's renderer setting up
// and drawing the terrain when Sodium is loaded, Distant Horizons the LODs when it is, and Flywheel's
// render dispatcher starting the frame and drawing after the entities with Create, and Sable's render
// dispatcher drawing the level's ships with each chunk layer (each layer has its plain shader), the
// one-block ships after the layers and the ships' block entities before the block-entity stage with
// Sable. Each of the
// level's entities is handed to renderEntity before the after-entities stage, and the particles to
// the particle engine before the after-particles stage. Before the
// block-entity stage it hands the global block entities to their renderer, and each block being
// broken, at its last crack stage, to the block renderer's crack into the crumbling buffers; then the
// debug overlays. It draws nothing itself.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.seibel.distanthorizons.core.api.internal.ClientApi;

import java.util.HashMap;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector4f;

public class LevelRenderer {
    @Nullable
    private ClientLevel level;
    private int fullRebuilds;
    @Nullable
    private Frustum capturedFrustum;
    private final Vector3d frustumPos = new Vector3d();
    private final Vector4f[] frustumPoints = new Vector4f[8];
    @Nullable
    private SodiumWorldRenderer sodiumRenderer;
    private final java.util.Set<Long> dirtySections = new java.util.HashSet<>();
    /** What each section's last build wrote, by render type, by packed section position. */
    private final Map<Long, Map<RenderType, BufferBuilder>> builtSections = new HashMap<>();

    private final RenderBuffers renderBuffers;
    /** Block entities drawn wherever the camera is. */
    private final java.util.Set<net.minecraft.world.level.block.entity.BlockEntity> globalBlockEntities = new java.util.HashSet<>();
    /** The crack stages of the blocks being broken, by packed position. */
    private final it.unimi.dsi.fastutil.longs.Long2ObjectMap<java.util.SortedSet<net.minecraft.server.level.BlockDestructionProgress>> destructionProgress =
        new it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<>();
    /** The entities drawn this frame, in order (drawing itself is plain). */
    private final java.util.List<net.minecraft.world.entity.Entity> drawnEntities = new java.util.ArrayList<>();
    private final dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher subLevelDispatcher =
        new dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher();
    private final java.util.Map<RenderType, ShaderInstance> sectionShaders = new java.util.HashMap<>();

    /** Every level renderer made, to find the one that draws a dimension. */
    private static final java.util.List<java.lang.ref.WeakReference<LevelRenderer>> MADE = new java.util.ArrayList<>();

    public LevelRenderer(Minecraft minecraft) {
        MADE.add(new java.lang.ref.WeakReference<>(this));
        this.renderBuffers = minecraft.renderBuffers();
        for (int i = 0; i < frustumPoints.length; i++) {
            frustumPoints[i] = new Vector4f();
        }
    }

    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
        this.sodiumRenderer = null;
    }

    /** Marks every section of the level for a rebuild; it counts these full rebuilds. */
    public void allChanged() {
        fullRebuilds++;
    }

    private void renderEntity(net.minecraft.world.entity.Entity entity, double camX, double camY, double camZ,
                              float partialTick, com.mojang.blaze3d.vertex.PoseStack pose, MultiBufferSource buffers) {
        drawnEntities.add(entity);
    }

    public java.util.List<net.minecraft.world.entity.Entity> drawnEntities() {
        return drawnEntities;
    }

    public int fullRebuilds() {
        return fullRebuilds;
    }

    @Nullable
    public ClientLevel getLevel() {
        return level;
    }

    /** A renderer that draws a level of the dimension, or null. */
    @Nullable
    public static LevelRenderer drawing(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        MADE.removeIf(ref -> ref.get() == null);
        return MADE.stream().map(java.lang.ref.WeakReference::get)
            .filter(renderer -> renderer != null && renderer.level != null && renderer.level.dimension() == dimension)
            .findFirst().orElse(null);
    }

    /** Draws the level from the camera: terrain fog, then each stage in order. */
    public void renderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera,
                            GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f frustumMatrix,
                            Matrix4f projectionMatrix) {
        if (level == null) {
            return;
        }
        compileSections();
        FogRenderer.setupFog(camera, FogRenderer.FogMode.FOG_TERRAIN,
            Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0F, false,
            deltaTracker.getGameTimeDeltaPartialTick(false));
        Frustum frustum = capturedFrustum;
        if (frustum == null) {
            frustum = new Frustum(frustumMatrix, projectionMatrix);
            frustum.prepare(camera.getPosition().x, camera.getPosition().y, camera.getPosition().z);
        }
        // Iris's part: the level is drawn through the pack's pipeline when one is in use.
        WorldRenderingPipeline iris = Iris.beginLevel(level.dimension());
        // Sodium's part: its renderer draws the terrain.
        SodiumWorldRenderer sodium = getSodiumRenderer();
        ChunkRenderMatrices matrices = new ChunkRenderMatrices(projectionMatrix, frustumMatrix);
        Vec3 cam = camera.getPosition();
        if (sodium != null) {
            sodium.setupTerrain(camera, new Viewport(frustum, new CameraTransform(cam.x, cam.y, cam.z)), false, false);
            sodium.drawChunkLayer(RenderType.solid(), matrices, cam.x, cam.y, cam.z);
            sodium.drawChunkLayer(RenderType.cutout(), matrices, cam.x, cam.y, cam.z);
        }
        // Sable's part: the level's ships, drawn with the chunk layers.
        boolean sable = LoadingModList.get() != null && LoadingModList.get().getModFileById("sable") != null;
        float partial = deltaTracker.getGameTimeDeltaPartialTick(false);
        java.util.List<dev.ryanhcode.sable.sublevel.ClientSubLevel> ships = !sable ? java.util.List.of()
            : dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer.getContainer(level) instanceof dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer c
            ? c.getAllSubLevels().stream().map(ship -> (dev.ryanhcode.sable.sublevel.ClientSubLevel) ship).toList() : java.util.List.of();
        for (RenderType layer : sable ? java.util.List.of(RenderType.solid(), RenderType.cutout()) : java.util.List.<RenderType>of()) {
            subLevelDispatcher.renderSectionLayer(ships, layer, sectionShaders.computeIfAbsent(layer, t -> new ShaderInstance("rendertype_" + t)),
                cam.x, cam.y, cam.z, frustumMatrix, projectionMatrix, partial);
        }
        // Distant Horizons' part: the LODs, after the terrain.
        if (LoadingModList.get() != null && LoadingModList.get().getModFileById("distanthorizons") != null) {
            ClientApi.INSTANCE.renderLods(level, frustum, cam, deltaTracker.getGameTimeDeltaPartialTick(false));
        }
        drawnEntities.clear();
        // Flywheel's part (it comes with Create): the level's visuals, drawn after the entities.
        dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl flywheel =
            LoadingModList.get() != null && LoadingModList.get().getModFileById("create") != null
                ? dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl.get(level) : null;
        dev.engine_room.flywheel.api.backend.RenderContext flywheelContext = flywheel == null ? null
            : dev.engine_room.flywheel.impl.event.RenderContextImpl.create(this, level, renderBuffers, frustumMatrix,
                projectionMatrix, camera, deltaTracker.getGameTimeDeltaPartialTick(false));
        if (flywheel != null) {
            flywheel.renderDispatcher().onStartLevelRender(flywheelContext);
        }
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                for (net.minecraft.world.entity.Entity entity : level.entitiesForRendering()) {
                    renderEntity(entity, cam.x, cam.y, cam.z, deltaTracker.getGameTimeDeltaPartialTick(false),
                        new com.mojang.blaze3d.vertex.PoseStack(), renderBuffers.bufferSource());
                }
            }
            if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                Minecraft.getInstance().particleEngine.render(lightTexture, camera,
                    deltaTracker.getGameTimeDeltaPartialTick(false), frustum, type -> true);
            }
            if (flywheel != null && stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                flywheel.renderDispatcher().afterEntities(flywheelContext);
            }
            if (stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
                if (iris != null) {
                    iris.beginTranslucents();
                }
                if (sodium != null) {
                    sodium.drawChunkLayer(RenderType.translucent(), matrices, cam.x, cam.y, cam.z);
                }
                if (sable) {
                    subLevelDispatcher.renderSectionLayer(ships, RenderType.translucent(), sectionShaders.computeIfAbsent(
                        RenderType.translucent(), t -> new ShaderInstance("rendertype_" + t)), cam.x, cam.y, cam.z, frustumMatrix, projectionMatrix, partial);
                    subLevelDispatcher.renderAfterSections(ships, cam.x, cam.y, cam.z, frustumMatrix, projectionMatrix, partial);
                }
            }
            if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
                float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
                if (sable) {
                    subLevelDispatcher.renderBlockEntities(ships, (blockEntity, poseStack, pt, x, y, z) -> Minecraft.getInstance()
                        .getBlockEntityRenderDispatcher().render(blockEntity, pt, poseStack, renderBuffers.bufferSource()), cam.x, cam.y, cam.z, partialTick);
                }
                for (net.minecraft.world.level.block.entity.BlockEntity blockEntity : globalBlockEntities) {
                    com.mojang.blaze3d.vertex.PoseStack poseStack = new com.mojang.blaze3d.vertex.PoseStack();
                    net.minecraft.core.BlockPos pos = blockEntity.getBlockPos();
                    poseStack.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
                    Minecraft.getInstance().getBlockEntityRenderDispatcher().render(blockEntity, partialTick, poseStack, renderBuffers.bufferSource());
                }
                for (it.unimi.dsi.fastutil.longs.Long2ObjectMap.Entry<java.util.SortedSet<net.minecraft.server.level.BlockDestructionProgress>> entry
                    : destructionProgress.long2ObjectEntrySet()) {
                    if (entry.getValue().isEmpty()) {
                        continue;
                    }
                    net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.of(entry.getLongKey());
                    com.mojang.blaze3d.vertex.PoseStack poseStack = new com.mojang.blaze3d.vertex.PoseStack();
                    poseStack.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
                    com.mojang.blaze3d.vertex.VertexConsumer consumer = new com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator(
                        renderBuffers.crumblingBufferSource().getBuffer(
                            net.minecraft.client.resources.model.ModelBakery.DESTROY_TYPES.get(entry.getValue().last().getProgress())),
                        poseStack.last(), 1.0F);
                    Minecraft.getInstance().getBlockRenderer().renderBreakingTexture(level.getBlockState(pos), pos, level, poseStack,
                        consumer, level.getModelData(pos));
                }
                Minecraft.getInstance().debugRenderer.render(new com.mojang.blaze3d.vertex.PoseStack(), renderBuffers.bufferSource(), cam.x, cam.y, cam.z);
            }
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, this, frustumMatrix, projectionMatrix, camera, frustum));
            if (iris instanceof IrisRenderingPipeline pipeline && stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                pipeline.getBufferSource().endBatch();
            }
        }
        if (iris != null) {
            iris.finalizeLevelRendering();
        }
    }

    /**
     * Builds the sections marked dirty, as the game does before drawing the terrain: for each,
     * NeoForge's AddSectionGeometryEvent is posted and the renderers added to it write into the
     * section's buffers (the stand-in meshes no blocks itself).
     */
    private void compileSections() {
        for (long section : dirtySections) {
            Map<RenderType, BufferBuilder> buffers = new HashMap<>();
            RenderChunkRegion region = new RenderChunkRegion(level);
            PoseStack poseStack = new PoseStack();
            AddSectionGeometryEvent.SectionRenderingContext context = new AddSectionGeometryEvent.SectionRenderingContext() {
                @Override
                public VertexConsumer getOrCreateChunkBuffer(RenderType renderType) {
                    return buffers.computeIfAbsent(renderType, type -> new BufferBuilder(new ByteBufferBuilder(256), VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK));
                }

                @Override
                public PoseStack getPoseStack() {
                    return poseStack;
                }

                @Override
                public RenderChunkRegion getRegion() {
                    return region;
                }
            };
            BlockPos origin = new BlockPos(SectionPos.x(section) << 4, SectionPos.y(section) << 4, SectionPos.z(section) << 4);
            NeoForge.EVENT_BUS.post(new AddSectionGeometryEvent(level, origin)).getAdditionalRenderers().forEach(renderer -> renderer.render(context));
            builtSections.put(section, buffers);
        }
        dirtySections.clear();
    }

    /** What the section's last build wrote, by render type. */
    public Map<RenderType, BufferBuilder> builtSection(int sectionX, int sectionY, int sectionZ) {
        return builtSections.getOrDefault(SectionPos.asLong(sectionX, sectionY, sectionZ), Map.of());
    }

    /** Marks a section to be built again. */
    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        setSectionDirty(sectionX, sectionY, sectionZ, false);
    }

    /** Marks a section to be built again (at the next frame's compileSections). */
    private void setSectionDirty(int sectionX, int sectionY, int sectionZ, boolean reRenderOnMainThread) {
        dirtySections.add(net.minecraft.core.SectionPos.asLong(sectionX, sectionY, sectionZ));
    }

    public boolean isSectionDirty(int sectionX, int sectionY, int sectionZ) {
        return dirtySections.contains(net.minecraft.core.SectionPos.asLong(sectionX, sectionY, sectionZ));
    }

    /**
     * The packed light of a position: sky light in the high 16 bits, block light in the low, each
     * times 16. There is no light engine: sky light is full and block light is the block's own.
     */
    public static int getLightColor(net.minecraft.world.level.BlockAndTintGetter level, net.minecraft.core.BlockPos pos) {
        return getLightColor(level, level.getBlockState(pos), pos);
    }

    public static int getLightColor(net.minecraft.world.level.BlockAndTintGetter level,
                                    net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.BlockPos pos) {
        return 15 << 20 | state.getLightEmission() << 4;
    }

    /** Sodium's renderer of this level, when Sodium is loaded. */
    @Nullable
    public SodiumWorldRenderer getSodiumRenderer() {
        if (sodiumRenderer == null && level != null && LoadingModList.get() != null
            && LoadingModList.get().getModFileById("sodium") != null) {
            sodiumRenderer = new SodiumWorldRenderer(level);
        }
        return sodiumRenderer;
    }

    /** Freezes culling at this camera (the debug key's frustum capture). */
    public void captureFrustum(Matrix4f view, Matrix4f projection, double camX, double camY, double camZ, Frustum frustum) {
        capturedFrustum = frustum;
        frustumPos.set(camX, camY, camZ);
    }

    public void killFrustum() {
        capturedFrustum = null;
    }

    @Nullable
    public Frustum getCapturedFrustum() {
        return capturedFrustum;
    }
}
