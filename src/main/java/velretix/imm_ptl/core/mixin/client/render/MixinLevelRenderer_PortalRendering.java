/*
 * The hooks keep no state of their own. Each passes this renderer, cast from the mixin, so the
 * helpers know which LevelRenderer called them.
 */
package velretix.imm_ptl.core.mixin.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.IPCGlobal;
import velretix.imm_ptl.core.render.IPFrustumCapture;
import velretix.imm_ptl.core.render.IPPortalViewDistance;

/**
 * Draws the portal views of a level after the level itself, follows the frustum capture, and
 * leaves out of a portal view the entities past its view distance cut.
 */
@Mixin(LevelRenderer.class)
public class MixinLevelRenderer_PortalRendering {
    /**
     * At TAIL the level is finished, and portals are drawn after it with the same model-view and
     * projection matrices vanilla used.
     */
    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void ip_renderPortals(
        DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
        LightTexture lightTexture, Matrix4f modelView, Matrix4f projection, CallbackInfo ci
    ) {
        // When no portal renderer is installed, the level renders as vanilla with nothing added.
        if (IPCGlobal.renderer != null) {
            IPCGlobal.renderer.renderPortals((LevelRenderer) (Object) this, deltaTracker, modelView, projection);
        }
    }

    @Inject(method = "captureFrustum", at = @At("TAIL"))
    private void ip_onCaptureFrustum(
        Matrix4f view, Matrix4f projection, double camX, double camY, double camZ, Frustum frustum, CallbackInfo ci
    ) {
        // onCapture gets the same matrices and camera position vanilla captured with. afterCapture
        // runs only after onCapture has recorded them.
        IPFrustumCapture.onCapture((LevelRenderer) (Object) this, view, projection, camX, camY, camZ);
        IPFrustumCapture.afterCapture((LevelRenderer) (Object) this);
    }

    /**
     * At HEAD, IPFrustumCapture hears of the kill while the captured frustum still exists.
     */
    @Inject(method = "killFrustum", at = @At("HEAD"))
    private void ip_onKillFrustum(CallbackInfo ci) {
        IPFrustumCapture.onKill((LevelRenderer) (Object) this);
    }

    /**
     * Cancelling at HEAD skips the whole vanilla draw for that entity. Calls made through
     * IEWorldRenderer.ip_myRenderEntity reach this same method, so they are cut too.
     */
    @Inject(method = "renderEntity", at = @At("HEAD"), cancellable = true)
    private void ip_cullEntityPastCut(
        Entity entity, double camX, double camY, double camZ, float partialTick, PoseStack pose,
        MultiBufferSource buffers, CallbackInfo ci
    ) {
        if (IPPortalViewDistance.isEntityPastCut(entity)) {
            ci.cancel();
        }
    }
}
