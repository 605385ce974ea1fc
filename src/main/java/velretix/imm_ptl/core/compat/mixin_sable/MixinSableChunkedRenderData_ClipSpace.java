/*
 * Swaps the shader's clipping-equation uniform for a plane specific to this sub-level around each
 * renderChunkedSubLevel call. The HEAD injector reads the active world clip plane, writes a
 * replacement into the uniform, and keeps both the uniform and the world equation in instance
 * fields. The TAIL injector uploads that saved world equation back and clears the fields. The head
 * always clears the fields first, so a tail only ever restores what its own head saved.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.mojang.blaze3d.shaders.Uniform;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_integration.client.IPPymPortraitClip;
import velretix.imm_ptl.core.compat.sable_straddle.IPShipScale;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalClip;
import velretix.imm_ptl.core.ducks.IEShader;
import velretix.imm_ptl.core.render.FrontClipping;

/**
 * Gives Sable's chunked sub-level terrain its own clipping equation, expressed in this
 * sub-level's local frame, for the duration of each chunked draw; the original equation is
 * restored afterwards.
 *
 * <p>Every injector is {@code require = 0}, and any failure inside the injectors is swallowed,
 * so a changed contract only loses the clip.</p>
 */
@Mixin(targets = "dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData", remap = false)
public class MixinSableChunkedRenderData_ClipSpace {

    /**
     * The sub-level whose render pose and carrier plane decide the replacement equation.
     */
    @Shadow
    private ClientSubLevel subLevel;

    /**
     * The world-space equation read at the head. It is non-null only while a replacement is in
     * force.
     */
    @Unique
    private double[] ip_savedClipEquation;

    /**
     * The uniform that received the replacement. The tail writes into it only when both saved
     * fields are set.
     */
    @Unique
    private Uniform ip_savedUniform;

    /**
     * Rotates the active clip plane into this sub-level's local frame and uploads it over
     * the shader's clipping equation for the whole chunked draw.
     */
    @Inject(method = "renderChunkedSubLevel", at = @At("HEAD"), require = 0)
    private void ip_rotateClipPlaneIntoSubLevelSpace(
        RenderType layer,
        ShaderInstance shader,
        Matrix4f cameraProjection,
        double x, double y, double z,
        CallbackInfo ci
    ) {
        ip_savedClipEquation = null;
        ip_savedUniform = null;
        try {
            // With clipping off, nothing is saved, so the tail does nothing.
            if (!FrontClipping.isClippingEnabled) {
                return;
            }
            if (shader == null || subLevel == null) {
                return;
            }
            // A shader without a clipping-equation uniform is drawn untouched.
            Uniform clipUniform = ((IEShader) shader).ip_getClippingEquationUniform();
            if (clipUniform == null) {
                return;
            }
            
            double[] clipEquation = FrontClipping.getActiveClipPlaneEquationBeforeModelView();
            // Fewer than four coefficients cannot describe a plane a*x + b*y + c*z + d. This guard
            // keeps the indexing below in range.
            if (clipEquation == null || clipEquation.length < 4) {
                return;
            }
            // Saved before any replacement is written. If a branch below fails, the catch clears
            // these fields again.
            ip_savedClipEquation = clipEquation;
            ip_savedUniform = clipUniform;

            // The replacement comes from one of three sources, tried in order: the portrait clip
            // while it is drawing, then the ship-portal carrier, then the mapped world plane.
            if (IPPymPortraitClip.isDrawing()) {
                double[] portrait = IPPymPortraitClip
                    .equation(clipEquation, cameraProjection, subLevel);
                clipUniform.set((float) portrait[0], (float) portrait[1],
                    (float) portrait[2], (float) portrait[3]);
            }
            else {
                // a ship-portal carrier equation takes precedence; otherwise the world plane's
                // normal is mapped into the sub-level's frame by its render pose
                double[] carrierEquation = IPShipPortalClip.equationFor(subLevel);
                if (carrierEquation != null) {
                    clipUniform.set((float) carrierEquation[0], (float) carrierEquation[1],
                        (float) carrierEquation[2], (float) carrierEquation[3]);
                }
                else {
                    // Only the normal goes through IPShipScale.clipNormal. The fourth coefficient
                    // is kept unchanged from the world equation.
                    Vector3d localNormal = IPShipScale.clipNormal(
                        subLevel.renderPose(), clipEquation[0], clipEquation[1], clipEquation[2]);
                    clipUniform.set((float) localNormal.x, (float) localNormal.y,
                        (float) localNormal.z, (float) clipEquation[3]);
                }
            }
            // The three branches only set the uniform; this one upload pushes whichever value was
            // chosen.
            clipUniform.upload();
        }
        catch (Throwable t) {
            // A failure here must never fail the draw call. Clear the saved state so the
            // tail inject is a clean no-op.
            ip_savedClipEquation = null;
            ip_savedUniform = null;
        }
    }

    @Inject(method = "renderChunkedSubLevel", at = @At("TAIL"), require = 0)
    private void ip_restoreClipPlane(
        RenderType layer,
        ShaderInstance shader,
        Matrix4f cameraProjection,
        double x, double y, double z,
        CallbackInfo ci
    ) {
        try {
            // Both fields are set only when the head replaced the uniform, so after a head that
            // bailed out the uniform is left as the draw left it.
            if (ip_savedUniform != null && ip_savedClipEquation != null) {
                ip_savedUniform.set(
                    (float) ip_savedClipEquation[0],
                    (float) ip_savedClipEquation[1],
                    (float) ip_savedClipEquation[2],
                    (float) ip_savedClipEquation[3]
                );
                ip_savedUniform.upload();
            }
        }
        catch (Throwable ignored) {
            // Best-effort symmetry with the head.
        }
        finally {
            // Cleared in finally, so the next draw starts with no saved state even if the restore
            // throws.
            ip_savedClipEquation = null;
            ip_savedUniform = null;
        }
    }

}
