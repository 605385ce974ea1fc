/*
 * At the start of each Sodium setupTerrain call, builds a fresh FrustumCuller in the shared
 * SodiumInterface.frustumCuller field and places it at the camera, so the section collector hook
 * tests against this frame's culling. It then compares the culler's outer culling key with the one
 * seen last. When they differ it marks Sodium's render graph dirty, so sections are collected
 * again under the new culling. Portal rendering and Iris shadow passes skip this comparison and
 * leave the stored key untouched.
 */
package velretix.imm_ptl.core.compat.mixin.sodium;

import java.util.Objects;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.iris_compatibility.IrisInterface;
import velretix.imm_ptl.core.compat.sodium_compatibility.SodiumInterface;
import velretix.imm_ptl.core.render.FrustumCuller;
import velretix.imm_ptl.core.render.IPFrustumCapture;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

@Mixin(value = SodiumWorldRenderer.class, remap = false)
public class MixinSodiumWorldRenderer {
    /**
     * Key seen at the last comparison outside portal and shadow passes; starts null, so only a
     * non-null first key causes a rebuild.
     */
    @Unique
    private FrustumCuller.@Nullable OuterCullingKey ip_lastOuterCulling;
    
    @Inject(
        method = "setupTerrain",
        at = @At("HEAD")
    )
    private void onUpdateChunks(
        Camera camera,
        Viewport viewport,
        boolean spectator,
        boolean updateChunksImmediately,
        CallbackInfo ci
    ) {
        // Runs at HEAD, before Sodium collects sections, and replaces the old culler each time so
        // no state carries over from an earlier call.
        SodiumInterface.frustumCuller = new FrustumCuller();
        
        // While frustum capture is culling, the culler is placed at the viewport transform's
        // position instead of the live camera position.
        if (IPFrustumCapture.isCulling()) {
            CameraTransform transform = viewport.getTransform();
            SodiumInterface.frustumCuller.update(transform.x, transform.y, transform.z);
        }
        else {
            Vec3 cameraPos = camera.getPosition();
            SodiumInterface.frustumCuller.update(cameraPos.x, cameraPos.y, cameraPos.z);
        }
        
        ip_rebuildOnOuterCullingChange();
    }
    
    /**
     * Marks Sodium's render graph dirty whenever the outer culling changes,
     * so that sections culled by it are re-evaluated.
     */
    @Unique
    private void ip_rebuildOnOuterCullingChange() {
        // Skipped during portal rendering and Iris shadow map passes.
        if (PortalRendering.isRendering() || IrisInterface.invoker.isRenderingShadowMap()) {
            return;
        }
        
        FrustumCuller.OuterCullingKey outerCulling = SodiumInterface.frustumCuller.getOuterCulling();
        // Objects.equals treats two nulls as equal, so a frame after frame absence of outer
        // culling does not dirty the graph, while any change either way does.
        if (!Objects.equals(outerCulling, ip_lastOuterCulling)) {
            // Stored before marking the graph dirty, so the next call compares against this key.
            ip_lastOuterCulling = outerCulling;
            ((IESodiumWorldRenderer) this).ip_getRenderSectionManager().markGraphDirty();
        }
    }
}
