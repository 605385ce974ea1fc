/*
 * In portal views, the redirected near clip read in fillUniformData returns one of two values.
 * When the drawn-chunk cut is active, it is a fixed -16; otherwise it is DH's clip limited by the
 * covered distance and shifted down by 16. Elsewhere, DH's value passes through unchanged. At the
 * end of fillUniformData, the three cut uniforms are written. Their locations are looked up once
 * per shader program and cached in the instance fields. Both hooks call ip_resolveCutLocations, so
 * the cut is used only when the program declares all three uniforms.
 */
package velretix.imm_ptl.core.compat.mixin_dh;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShaderProgram;
import com.seibel.distanthorizons.common.render.openGl.terrain.GlDhTerrainShaderProgram_neoforge;
import com.seibel.distanthorizons.core.config.Config;
import com.seibel.distanthorizons.core.util.RenderUtil;

import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.dh_integration.IPDhPortalDrawnChunks;
import velretix.imm_ptl.core.compat.dh_integration.IPDhPortalNearClip;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Adjusts the near clip of DH's terrain shader in portal views and sets the drawn-chunk cut uniforms.
 */
@Mixin(value = GlDhTerrainShaderProgram_neoforge.class, remap = false)
public class MixinDhTerrainShader_NearClipGap {
	
	/** Program the uniform locations were resolved for. */
	@Unique
	private int ip_locationsProgram = -1;
	/**
	 * Each location stays -1 until resolved, which is the same value glGetUniformLocation returns
	 * for a uniform the program lacks.
	 */
	@Unique
	private int ip_enabledLocation = -1;
	@Unique
	private int ip_cameraLocation = -1;
	@Unique
	private int ip_maskLocation = -1;
	
	@Redirect(
		method = "fillUniformData",
		at = @At(
			value = "INVOKE",
			target = "Lcom/seibel/distanthorizons/core/util/RenderUtil;getNearClipPlaneInBlocks()F"
		),
		require = 0
	)
	private float ip_portalViewLodNearClip() {
		float dhNearClip = RenderUtil.getNearClipPlaneInBlocks();
		// DH's lodOnlyMode debug setting keeps DH's own near clip even in portal views.
		if (!PortalRendering.isRendering() || Config.Client.Advanced.Debugging.lodOnlyMode.get()) {
			return dhNearClip;
		}
		// Both conditions are needed: without all three uniforms the cut cannot be applied, so the
		// distance-based clip below is used instead.
		if (IPDhPortalDrawnChunks.isActive() && ip_resolveCutLocations()) {
			return -16.0F;
		}
		// fadeEnd is 1.5 with dither fade on and 1.0 without, dividing the covered distance.
		double fadeEnd = Config.Client.Advanced.Graphics.Quality.ditherDhFade.get()
			? 1.5
			: 1.0;
		// limit the clip distance by the distance covered in the portal view, with a 16 block margin
		float clipDistance = (float) Math.min(
			dhNearClip + 16.0,
			IPDhPortalNearClip.coveredDistance() / fadeEnd
		);
		// For example, with DH's clip at 20, a covered distance of 30 and fadeEnd 1.5: min(36, 20)
		// = 20, giving 4. With a covered distance of 60: min(36, 40) = 36, giving 20. So the
		// result never exceeds DH's own clip.
		return clipDistance - 16.0F;
	}
	
	@Inject(method = "fillUniformData", at = @At("TAIL"), require = 0)
	private void ip_setDrawnChunkCut(DhApiRenderParam renderParameters, CallbackInfo ci) {
		// Programs without all three uniforms get no cut uniforms written.
		if (!ip_resolveCutLocations()) {
			return;
		}
		boolean active = IPDhPortalDrawnChunks.isActive()
			&& !Config.Client.Advanced.Debugging.lodOnlyMode.get();
		// The flag is written on every call, since GL keeps uniform values per program; otherwise
		// a 1 from an earlier frame would linger when the cut is off.
		GL20.glUniform1i(ip_enabledLocation, active ? 1 : 0);
		if (active) {
			// Only the first two entries of cameraInGrid are used, as a vec2.
			float[] camera = IPDhPortalDrawnChunks.cameraInGrid();
			GL20.glUniform2f(ip_cameraLocation, camera[0], camera[1]);
			// The mask is uploaded as an array of unsigned ints.
			GL30.glUniform1uiv(ip_maskLocation, IPDhPortalDrawnChunks.mask());
		}
	}
	
	@Unique
	private boolean ip_resolveCutLocations() {
		// This reads the GL program id, cast through Object because the mixin class does not
		// extend GlShaderProgram in Java.
		int program = ((GlShaderProgram) (Object) this).id;
		// Locations are looked up again whenever the id differs from the cached one, including the
		// first call, when the cache holds -1.
		if (program != ip_locationsProgram) {
			ip_locationsProgram = program;
			ip_enabledLocation = GL20.glGetUniformLocation(program, "iportal_DhCutDrawnChunks");
			ip_cameraLocation = GL20.glGetUniformLocation(program, "iportal_DhCutCamera");
			ip_maskLocation = GL20.glGetUniformLocation(program, "iportal_DhDrawnChunks");
		}
		// glGetUniformLocation returns -1 for a name that is absent or unused in the program, so
		// any missing uniform disables the cut.
		return ip_enabledLocation >= 0 && ip_cameraLocation >= 0 && ip_maskLocation >= 0;
	}
	
}
