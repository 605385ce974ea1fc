/*
 * Brackets each renderChunkedSubLevel call with the straddle ship clip and the far-half sky
 * lightmap. The head records in ip_clipEnabled whether beginShipDraw set up a clip. The return
 * injector always ends the lightmap, but calls endShipDraw only when that flag is set, and then
 * clears it.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_straddle.client.IPFarHalfSkyLightmap;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRender;

/**
 * Per-side ship clip for cross-portal straddle sub-levels, applied while Sable draws this
 * sub-level's chunk geometry, together with the far-half sky lightmap.
 * <p>
 * {@link IPStraddleRender#beginShipDraw} sets up the clip for the draw and reports whether it
 * did; only then is {@link IPStraddleRender#endShipDraw} called at the end.
 * Every injector is
 * {@link org.spongepowered.asm.mixin.injection.Inject#require() require=0}.
 */
@Mixin(value = VanillaChunkedSubLevelRenderData.class, remap = false)
public class MixinSableChunkedRenderData_StraddleClip {

    @Shadow
    @Final
    private ClientSubLevel subLevel;

    /**
     * True only between a head whose beginShipDraw returned true and the matching return.
     */
    @Unique
    private boolean ip_clipEnabled;

    /**
     * Sets up the straddle clip and the far-half sky lightmap at the head of the chunked draw.
     */
    @Inject(method = "renderChunkedSubLevel", at = @At("HEAD"), require = 0)
    private void ip_beginStraddleClip(
        RenderType layer,
        ShaderInstance shader,
        Matrix4f cameraProjection,
        double x, double y, double z,
        CallbackInfo ci
    ) {
        // beginShipDraw is never called with a null shader; in that case the flag is false.
        ip_clipEnabled = shader != null
            && IPStraddleRender.beginShipDraw(subLevel, shader, x, y, z);

        // The lightmap is begun only when there is a shader, although the return injector ends it
        // unconditionally.
        if (shader != null) {
            IPFarHalfSkyLightmap.begin(subLevel, shader);
        }
    }

    /**
     * A RETURN injection runs at every return of the target, so each exit path ends what the head
     * began.
     */
    @Inject(method = "renderChunkedSubLevel", at = @At("RETURN"), require = 0)
    private void ip_endStraddleClip(
        RenderType layer,
        ShaderInstance shader,
        Matrix4f cameraProjection,
        double x, double y, double z,
        CallbackInfo ci
    ) {
        // always ends the far-half sky lightmap, whether or not the clip was enabled
        IPFarHalfSkyLightmap.end();

        if (!ip_clipEnabled) {
            return;
        }
        // Cleared before endShipDraw, so an end that throws cannot cause a second end on the next
        // draw.
        ip_clipEnabled = false;
        IPStraddleRender.endShipDraw(shader);
    }

}
