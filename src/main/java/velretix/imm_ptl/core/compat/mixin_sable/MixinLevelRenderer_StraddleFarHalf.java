/*
 * Adds two passes to LevelRenderer.renderLevel, both run only for the main client level and both
 * looping over IPStraddleRender.forEachProjection. Just before the first read of
 * globalBlockEntities, it renders entities held inside each projected ship's plot through the
 * normal renderEntity path. Just before the debug renderer, it draws the breaking cracks stored in
 * each ship level's own renderer, placed by the ship's render pose and scale. A wrapped
 * renderBreakingTexture call also drops vanilla cracks on positions owned by a cut ship but not
 * kept on this side.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.SortedSet;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.BlockDestructionProgress;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.sable_straddle.IPShipScale;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleCut;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRender;

// Renders the entities and block-breaking cracks of ships projected into the client level.
// Injectors use require = 0 so a missing target does not fail the mixin.
// Entities are additionally cut at the seam by MixinLevelRenderer_StraddleEntityCut.
@Mixin(LevelRenderer.class)
public abstract class MixinLevelRenderer_StraddleFarHalf {
    /**
     * The entity pass draws into bufferSource, and the crack pass draws into
     * crumblingBufferSource.
     */
    @Shadow
    @Final
    private RenderBuffers renderBuffers;

    /**
     * This renderer's level. It may be null, or a level other than the current client level.
     */
    @Shadow
    @Nullable
    private ClientLevel level;

    @Shadow
    protected abstract void renderEntity(
        Entity entity, double cameraX, double cameraY, double cameraZ, float f, PoseStack poseStack, MultiBufferSource multiBufferSource
    );

    // reused to avoid allocating per rendered crack
    @Unique
    private final Quaternionf ip_orientation = new Quaternionf();

    @Inject(
        method = "renderLevel",
        at = @At(
            value = "FIELD",
            target = "Lnet/minecraft/client/renderer/LevelRenderer;globalBlockEntities:Ljava/util/Set;",
            shift = At.Shift.BEFORE,
            ordinal = 0
        ),
        require = 0
    )
    private void ip_farHalfEntities(
        DeltaTracker deltaTracker,
        boolean renderBlockOutline,
        Camera camera,
        GameRenderer gameRenderer,
        LightTexture lightTexture,
        Matrix4f frustumMatrix,
        Matrix4f projectionMatrix,
        CallbackInfo ci
    ) {
        // Renderers of other loaded dimensions return here, so the projected entities are drawn
        // only by the current level's renderer.
        if (level == null || level != Minecraft.getInstance().level) {
            return;
        }
        Vec3 cameraPos = camera.getPosition();
        MultiBufferSource.BufferSource buffers = renderBuffers.bufferSource();

        IPStraddleRender.forEachProjection(ship -> {
            // The plot's integer bounds are inclusive, so +1 on the max corner covers the last
            // block, and inflate(1.0) adds a one-block margin. For example, a box from 0 to 15
            // becomes an AABB from -1 to 17.
            BoundingBox3ic box = ship.getPlot().getBoundingBox();
            AABB plot = new AABB(
                box.minX(), box.minY(), box.minZ(),
                box.maxX() + 1, box.maxY() + 1, box.maxZ() + 1
            ).inflate(1.0);
            // Entities are looked up in the ship's level rather than this renderer's level,
            // without removed ones and without the camera entity.
            for (Entity entity : ship.getLevel().getEntities((Entity) null, plot,
                e -> !e.isRemoved()
                    && e != camera.getEntity()
                    // only entities contained in this ship
                    && Sable.HELPER.getContaining(e) == ship)) {
                float f = deltaTracker.getGameTimeDeltaPartialTick(true);
                // Each entity gets a fresh identity PoseStack and the shared camera coordinates,
                // as vanilla's own entity loop does.
                renderEntity(entity, cameraPos.x, cameraPos.y, cameraPos.z, f, new PoseStack(), buffers);
            }
        });
    }

    // draws the breaking cracks of each projected ship's level at the ship's render pose
    @Inject(
        method = "renderLevel",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/debug/DebugRenderer;render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;DDD)V"
        ),
        require = 0
    )
    private void ip_farHalfCracks(
        DeltaTracker deltaTracker,
        boolean renderBlockOutline,
        Camera camera,
        GameRenderer gameRenderer,
        LightTexture lightTexture,
        Matrix4f frustumMatrix,
        Matrix4f projectionMatrix,
        CallbackInfo ci
    ) {
        // Same current-level guard as the entity pass.
        if (level == null || level != Minecraft.getInstance().level) {
            return;
        }
        Vec3 cameraPos = camera.getPosition();
        BlockRenderDispatcher blockRenderer = Minecraft.getInstance().getBlockRenderer();

        IPStraddleRender.forEachProjection(ship -> {
            ClientLevel shipLevel = ship.getLevel();
            // Cracks are recorded in the ship level's own LevelRenderer, so a level without one
            // has nothing to draw.
            LevelRenderer shipRenderer = ClientWorldLoader.getWorldRenderer(shipLevel.dimension());
            if (shipRenderer == null) {
                return;
            }
            Long2ObjectMap<SortedSet<BlockDestructionProgress>> progress =
                ((IPLevelRendererDestructionAccessor) shipRenderer).ip_getDestructionProgress();
            if (progress.isEmpty()) {
                return;
            }

            Pose3dc pose = ship.renderPose();
            // The raw iterator is used, and each entry is cast to its typed form below.
            ObjectIterator iterator = progress.long2ObjectEntrySet().iterator();
            while (iterator.hasNext()) {
                Long2ObjectMap.Entry<SortedSet<BlockDestructionProgress>> entry =
                    (Long2ObjectMap.Entry<SortedSet<BlockDestructionProgress>>) iterator.next();
                SortedSet<BlockDestructionProgress> stages = entry.getValue();
                // Empty stage sets are skipped, so stages.last() below always has an element.
                if (stages == null || stages.isEmpty()) {
                    continue;
                }

                // The map key is a packed BlockPos long in ship-level coordinates.
                BlockPos pos = BlockPos.of(entry.getLongKey());
                // only blocks of this ship that are kept on this side
                if (!(IPStraddleCut.shipAt(shipLevel, pos) instanceof ClientSubLevel owner)
                    || owner != ship
                    || !IPStraddleRender.keepsBlockEntity(ship, pos)) {

                    continue;
                }

                // translate to the block's transformed corner, then rotate and scale by the ship pose
                Vec3 shipWorld = pose.transformPosition(new Vec3(pos.getX(), pos.getY(), pos.getZ()));
                // Placement is camera-relative. For example, a transformed corner at x = 100.5
                // with the camera at 98.0 is translated by 2.5.
                PoseStack poseStack = new PoseStack();
                poseStack.translate(
                    shipWorld.x - cameraPos.x,
                    shipWorld.y - cameraPos.y,
                    shipWorld.z - cameraPos.z
                );

                // Rotation follows the translation, so the block model turns about its own
                // transformed corner, and scaling then matches the ship size.
                poseStack.mulPose(ip_orientation.set(pose.orientation()));
                // The pose scale is applied uniformly on all three axes after narrowing to float.
                float factor = (float) IPShipScale.of(pose);
                poseStack.scale(factor, factor, factor);

                // The last element of the sorted stage set supplies the progress that picks the
                // crack texture from DESTROY_TYPES. The decal generator takes its pose from this
                // stack.
                VertexConsumer consumer = new SheetedDecalTextureGenerator(
                    renderBuffers.crumblingBufferSource().getBuffer(
                        ModelBakery.DESTROY_TYPES.get(stages.last().getProgress())
                    ),
                    poseStack.last(), 1.0F
                );
                // State and model data come from the ship level at the ship-local position, while
                // the pose stack carries the world placement.
                blockRenderer.renderBreakingTexture(
                    shipLevel.getBlockState(pos), pos, shipLevel, poseStack, consumer,
                    shipLevel.getModelData(pos)
                );
            }
        });
    }

    // skips vanilla cracks on ship blocks that are cut away on this side
    @WrapOperation(
        method = "renderLevel",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/block/BlockRenderDispatcher;renderBreakingTexture(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/BlockAndTintGetter;Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;Lnet/neoforged/neoforge/client/model/data/ModelData;)V"
        ),
        require = 0
    )
    private void ip_noCrackOnCutPart(
        BlockRenderDispatcher dispatcher, BlockState state, BlockPos pos,
        BlockAndTintGetter getter, PoseStack poseStack, VertexConsumer consumer, ModelData modelData,
        Operation<Void> original
    ) {
        // Without a level nothing is checked, and the vanilla crack is drawn.
        if (level != null) {
            ClientSubLevel owner = IPStraddleRender.cutShipAt(level, pos);
            // Only positions owned by a cut ship and not kept on this side return early. All other
            // positions fall through to the vanilla crack.
            if (owner != null && !IPStraddleRender.keepsBlockEntity(owner, pos)) {
                return;
            }
        }
        original.call(dispatcher, state, pos, getter, poseStack, consumer, modelData);
    }
}
