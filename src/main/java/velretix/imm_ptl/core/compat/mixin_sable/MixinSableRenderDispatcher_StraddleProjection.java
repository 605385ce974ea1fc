/*
 * Extends the vanilla sub-level dispatcher so that each projection from IPStraddleRender is drawn
 * by calling the same dispatcher method again with a one-element list. Section layers,
 * single-block ships and block entities each get an injector that runs the original method once
 * per projection. An isProjecting() check at the top of each injector keeps those repeated calls
 * from projecting again. Section drawing is skipped entirely during an outer terrain draw.
 * Single-block drawing goes through IPStraddleRender.drawSingleBlock, and the single-block layer
 * set is snapshotted and refilled so every projected call and the normal pass see the same layers.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.dispatcher.SubLevelRenderDispatcher;
import dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaSingleSubLevelRenderData;

import java.util.List;
import java.util.SequencedSet;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRender;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRopes;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleSprings;
import velretix.imm_ptl.core.render.IPOuterTerrainDraw;

// VanillaSubLevelRenderDispatcher draws the sub-levels it is given - a projection is a
// plain sub-level, so handing it in is enough for it to be drawn. Section layers,
// single-block ships and block entities are each extended the same way.
@SuppressWarnings("DataFlowIssue")
@Mixin(value = VanillaSubLevelRenderDispatcher.class, remap = false)
public abstract class MixinSableRenderDispatcher_StraddleProjection {
    
    /**
     * The same set object the original method reads, so refilling it here is seen by the next call
     * into renderAfterSections.
     */
    @Shadow
    @Final
    private SequencedSet<RenderType> singleBlockLayers;
    
    /**
     * Cancelling at HEAD returns before the method body and before the TAIL injector below, so
     * during an outer terrain draw neither the given sub-levels nor any projections get section
     * geometry.
     */
    @Inject(
        method = "renderSectionLayer",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void ip_skipInOuterTerrainDraw(
        Iterable<ClientSubLevel> sublevels, RenderType renderType, ShaderInstance shader,
        double camX, double camY, double camZ, Matrix4f modelView, Matrix4f projection,
        float partialTicks, CallbackInfo ci
    ) {
        // sub-level sections are not drawn during an outer terrain draw
        if (IPOuterTerrainDraw.isActive()) {
            ci.cancel();
        }
    }
    
    @Inject(
        method = "renderSectionLayer",
        at = @At("TAIL"),
        require = 0
    )
    private void ip_drawProjections(
        Iterable<ClientSubLevel> sublevels, RenderType renderType, ShaderInstance shader,
        double camX, double camY, double camZ, Matrix4f modelView, Matrix4f projection,
        float partialTicks, CallbackInfo ci
    ) {
        // Each renderSectionLayer call made below runs this injector again; whenever
        // isProjecting() reports true nothing more is drawn, which is what keeps projected ships
        // from projecting in turn.
        if (IPStraddleRender.isProjecting()) {
            return;
        }
        // the shader can only cut a ship if it has the ship clip uniform
        boolean canCut = shader.getUniform("ipa_ShipClipEquation") != null;
        // Casting through Object lets the mixin call the target's own method, so the calls below
        // pass through every injector on it, including the HEAD check above.
        VanillaSubLevelRenderDispatcher self = (VanillaSubLevelRenderDispatcher) (Object) this;
        IPStraddleRender.forEachProjection(ship -> {
            // chunked ships are only projected when they can be cut
            if (canCut || !(ship.getRenderData() instanceof VanillaChunkedSubLevelRenderData)) {
                // A one-element list limits the original draw to this ship, and the same render
                // type, shader, camera and matrices are reused, so the projection shares the
                // current pass's state.
                self.renderSectionLayer(
                    List.of(ship), renderType, shader, camX, camY, camZ, modelView, projection, partialTicks
                );
            }
        });
        // with cutting available, near ships are drawn again for the translucent layer
        if (canCut && renderType == RenderType.translucent()) {
            // forEachNearShip selects ships using the projection matrix, the model-view matrix and
            // the camera position, and every ship it yields is drawn once more with unchanged
            // arguments.
            IPStraddleRender.forEachNearShip(projection, modelView, new Vec3(camX, camY, camZ), ship -> {
                self.renderSectionLayer(
                    List.of(ship), renderType, shader, camX, camY, camZ, modelView, projection, partialTicks
                );
            });
        }
    }
    
    /**
     * Running at HEAD means projected single-block ships draw before the normal sub-levels, and
     * the layer set is full again by the time the original body runs.
     */
    @Inject(
        method = "renderAfterSections",
        at = @At("HEAD"),
        require = 0
    )
    private void ip_drawProjectedSingleBlocks(
        Iterable<ClientSubLevel> sublevels, double camX, double camY, double camZ,
        Matrix4f modelView, Matrix4f projection, float partialTicks, CallbackInfo ci
    ) {
        // An empty set means there is nothing to draw and nothing to restore.
        if (IPStraddleRender.isProjecting() || singleBlockLayers.isEmpty()) {
            return;
        }
        // The snapshot is taken before any drawing. With two layers in the set, for example, each
        // projected call and then the final normal pass all start with those same two layers.
        List<RenderType> layers = List.copyOf(singleBlockLayers);
        VanillaSubLevelRenderDispatcher self = (VanillaSubLevelRenderDispatcher) (Object) this;
        IPStraddleRender.forEachProjection(ship -> {
            // Only ships with single-block render data are passed on; other projections are left
            // to the section-layer injector.
            if (ship.getRenderData() instanceof VanillaSingleSubLevelRenderData) {
                self.renderAfterSections(List.of(ship), camX, camY, camZ, modelView, projection, partialTicks);
                // drawing consumes the layer set - each projection restores it
                singleBlockLayers.addAll(layers);
            }
        });
    }
    
    // single blocks are drawn through a consumer that IPStraddleRender may clip
    @WrapOperation(
        method = "renderAfterSections",
        at = @At(
            value = "INVOKE",
            target = "Ldev/ryanhcode/sable/sublevel/render/vanilla/VanillaSingleSubLevelRenderData;renderSingleBlock("
                + "Lnet/minecraft/client/renderer/RenderType;"
                + "Lcom/mojang/blaze3d/vertex/VertexConsumer;"
                + "Lorg/joml/Matrix4f;DDD)V"
        ),
        require = 0
    )
    private void ip_cutSingleBlock(
        VanillaSingleSubLevelRenderData data, RenderType layer, VertexConsumer source,
        Matrix4f modelView, double camX, double camY, double camZ,
        Operation<Void> original
    ) {
        // Wraps every renderSingleBlock call in renderAfterSections, normal and projected alike.
        // drawSingleBlock gets the ship, the original consumer, the matrix and the camera, plus a
        // callback that runs the original draw with whichever consumer it passes in, so the
        // clipping choice rests entirely with IPStraddleRender.
        IPStraddleRender.drawSingleBlock(data.getSubLevel(), source, modelView,
            new Vec3(camX, camY, camZ), consumer -> original.call(
                data, layer, consumer, modelView, camX, camY, camZ
            ));
    }
    
    /**
     * TAIL makes projected block entities draw after the normal ones, with the same renderer and
     * camera.
     */
    @Inject(
        method = "renderBlockEntities",
        at = @At("TAIL"),
        require = 0
    )
    private void ip_drawProjectedBlockEntities(
        Iterable<ClientSubLevel> sublevels, SubLevelRenderDispatcher.BlockEntityRenderer blockEntityRenderer,
        double camX, double camY, double camZ, float partialTick, CallbackInfo ci
    ) {
        // The same re-entry stop as in the section-layer injector, since renderBlockEntities is
        // called again below.
        if (IPStraddleRender.isProjecting()) {
            return;
        }
        VanillaSubLevelRenderDispatcher self = (VanillaSubLevelRenderDispatcher) (Object) this;
        IPStraddleRender.forEachProjection(ship -> {
            self.renderBlockEntities(List.of(ship), blockEntityRenderer, camX, camY, camZ, partialTick);
            // global block entities (ropes) are not visited by the ship's own loop
            IPStraddleRopes.drawProjectedGlobalBlockEntities(ship, blockEntityRenderer, camX, camY, camZ, partialTick);
        });
        // Called once per pass after all projections rather than once per ship, and it still runs
        // when there are no projections.
        IPStraddleSprings.drawFarParts(blockEntityRenderer, camX, camY, camZ, partialTick);
    }
}
