package velretix.imm_ptl.core.mixin.client.render;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.IPCGlobal;
import velretix.imm_ptl.core.render.IPFrustumCapture;

/**
 * Draws the portal views of a level after the level itself, and follows the frustum capture.
 */
@Mixin(LevelRenderer.class)
public class MixinLevelRenderer_PortalRendering {
    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void ip_renderPortals(
        DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
        LightTexture lightTexture, Matrix4f modelView, Matrix4f projection, CallbackInfo ci
    ) {
        if (IPCGlobal.renderer != null) {
            IPCGlobal.renderer.renderPortals((LevelRenderer) (Object) this, deltaTracker, modelView, projection);
        }
    }

    @Inject(method = "captureFrustum", at = @At("TAIL"))
    private void ip_onCaptureFrustum(
        Matrix4f view, Matrix4f projection, double camX, double camY, double camZ, Frustum frustum, CallbackInfo ci
    ) {
        IPFrustumCapture.onCapture((LevelRenderer) (Object) this, view, projection, camX, camY, camZ);
        IPFrustumCapture.afterCapture((LevelRenderer) (Object) this);
    }

    @Inject(method = "killFrustum", at = @At("HEAD"))
    private void ip_onKillFrustum(CallbackInfo ci) {
        IPFrustumCapture.onKill((LevelRenderer) (Object) this);
    }
}
