/*
 * Decides how far a portal's view is drawn and how strongly a top-level portal fades as the camera
 * moves away. viewRange combines the render range, the configured chunk count, a shader pack and
 * any LOD renderer, and visibility turns the distance to the portal into a 0 to 1 factor. A fading
 * portal needs a pair of calls around its draw: beginFade copies the colour buffer into a shared
 * backdrop target, and endFade blends that backdrop over the stencilled portal area with alpha 1 −
 * visibility.
 */
package velretix.imm_ptl.core.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.neoforged.fml.ModList;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import velretix.imm_ptl.core.compat.dh_integration.IPDhPortalView;
import velretix.imm_ptl.core.compat.iris_integration.IPIrisCompat;
import velretix.imm_ptl.core.platform_specific.IPConfig;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.global_portals.GlobalTrackedPortal;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.render.renderer.PortalRenderer;

/**
	How far a portal view is drawn, and the fade of a portal near the end of that range.
*/
public final class IPPortalDrawDistance {
	// The view range used with a shader pack when no portal draw distance is configured.
	public static final double SHADER_PACK_DEFAULT = 100;
	
	// Copy of the render target taken before a fading portal is drawn.
	private static TextureTarget backdrop = null;
	
	private IPPortalDrawDistance() {
	}
	
	// Only top-level portals fade, and not while the view guard limits rendering to nearby portals.
	private static boolean fades(Portal portal) {
		return PortalRendering.getPortalLayer() == 0
			&& !IPViewGuard.nearbyOnly();
	}
	
	// A configured distance of zero or less means the normal render range.
	public static double viewRange(Portal portal) {
		// Example: 8 chunks with a render range of 256 gives min(256, 128) = 128. With 0 chunks
		// and a shader pack in use, a range of 256 becomes 100.
		double range = PortalRenderer.getRenderRange();
		int chunks = IPConfig.getConfig().portalDrawDistance;
		if (chunks <= 0) {
			return IPIrisCompat.isShaderPackInUse()
				? Math.min(range, SHADER_PACK_DEFAULT)
				: range;
		}
		
		// With a LOD renderer, fading global portals may reach past the render range,
		// but stay inside the far plane.
		if (portal instanceof GlobalTrackedPortal && fades(portal) && hasLods()) {
			// Example: 64 chunks is 1024 blocks; with a depth far of 800 the result is 760.
			return Math.min(chunks * 16d, Minecraft.getInstance().gameRenderer.getDepthFar() * 0.95);
		}
		return Math.min(range, chunks * 16d);
	}
	
	private static Boolean voxyLoaded = null;
	
	/**
		Whether a LOD renderer (Distant Horizons or Voxy) is present.
	*/
	public static boolean hasLods() {
		if (voxyLoaded == null) {
			// The mod lookup runs once and is cached, with null meaning not yet checked. The
			// Distant Horizons test is evaluated on every call.
			voxyLoaded = ModList.get() != null && ModList.get().isLoaded("voxy");
		}
		return (IPDhPortalView.ENABLED && IPDhPortalView.isDhLoaded()) || voxyLoaded;
	}
	
	/** 1 well within the range, falling to 0 at its end. */
	public static float visibility(Portal portal) {
		if (!fades(portal)) {
			return 1;
		}
		double range = viewRange(portal);
		// Fade over a quarter of the range, at least 16 blocks.
		double band = Math.max(16d, range * 0.25);
		double distance = portal.getDistanceToNearestPointInPortal(
			TransformationManager.getIsometricAdjustedCameraPos()
		);
		return (float) Mth.clamp((range - distance) / band, 0d, 1d);
	}
	
	/**
		Copies the target into the backdrop before the portal is drawn.
		Returns false when the portal is fully visible and needs no fade.
	*/
	public static boolean beginFade(float visibility, RenderTarget target) {
		// At full visibility, nothing is copied.
		if (visibility >= 1f) {
			return false;
		}
		// Save the framebuffer bindings to restore them after the blit.
		int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
		int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
		
		if (backdrop == null) {
			// The backdrop is created lazily without a depth buffer, resized when the target's
			// size changes and otherwise reused.
			backdrop = new TextureTarget(target.width, target.height, false, Minecraft.ON_OSX);
		}
		else if (backdrop.width != target.width || backdrop.height != target.height) {
			backdrop.resize(target.width, target.height, Minecraft.ON_OSX);
		}
		
		// The blit is limited by the scissor test, so turn it off meanwhile.
		boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
		if (scissor) {
			GL11.glDisable(GL11.GL_SCISSOR_TEST);
		}
		
		GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.frameBufferId);
		GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, backdrop.frameBufferId);
		// Only the colour buffer is copied, at equal size with nearest filtering, so the pixels
		// map one to one.
		GL30.glBlitFramebuffer(
			0, 0, target.width, target.height,
			0, 0, target.width, target.height,
			GL30.GL_COLOR_BUFFER_BIT, GL30.GL_NEAREST
		);
		
		// The bindings read above are restored, so the copy leaves the caller's framebuffer state
		// as it was.
		GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
		GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
		
		if (scissor) {
			GL11.glEnable(GL11.GL_SCISSOR_TEST);
		}
		return true;
	}
	
	/**
		Blends the backdrop back over the portal area, masked by the portal's stencil value.
	*/
	public static void endFade(float visibility, int portalStencilValue, RenderTarget target) {
		ShaderInstance shader = MyRenderHelper.portalFadeShader;
		// Nothing is drawn when no backdrop was ever made or the fade shader is not available.
		if (backdrop == null || shader == null) {
			return;
		}
		
		GL11.glEnable(GL11.GL_STENCIL_TEST);
		// Only pixels whose stencil equals the portal's value are blended, and KEEP leaves the
		// stencil buffer unchanged.
		GL11.glStencilFunc(GL11.GL_EQUAL, portalStencilValue, 0xFF);
		GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
		
		// With the depth test and depth writes off, the quad is neither hidden by scene depth nor
		// alters it.
		RenderSystem.disableDepthTest();
		RenderSystem.depthMask(false);
		RenderSystem.viewport(0, 0, target.width, target.height);
		RenderSystem.enableBlend();
		// Colour blends by source alpha, while the ZERO and ONE alpha factors keep the destination
		// alpha.
		RenderSystem.blendFuncSeparate(
			GlStateManager.SourceFactor.SRC_ALPHA,
			GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
			GlStateManager.SourceFactor.ZERO,
			GlStateManager.DestFactor.ONE
		);
		// Leave the alpha channel untouched.
		RenderSystem.colorMask(true, true, true, false);
		
		shader.setSampler("DiffuseSampler", backdrop.getColorTextureId());
		// Example: a visibility of 0.25 draws the saved backdrop at alpha 0.75 over the portal.
		shader.safeGetUniform("FadeAlpha").set(1f - visibility);
		shader.apply();
		
		BufferBuilder bufferBuilder = RenderSystem.renderThreadTesselator()
			.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.BLIT_SCREEN);
		// The unit square is drawn in BLIT_SCREEN format over the viewport set above, which spans
		// the whole target.
		bufferBuilder.addVertex(0f, 0f, 0f);
		bufferBuilder.addVertex(1f, 0f, 0f);
		bufferBuilder.addVertex(1f, 1f, 0f);
		bufferBuilder.addVertex(0f, 1f, 0f);
		BufferUploader.draw(bufferBuilder.buildOrThrow());
		
		shader.clear();
		// The colour mask, blend function and depth state are returned to their defaults after the
		// draw.
		RenderSystem.colorMask(true, true, true, true);
		RenderSystem.defaultBlendFunc();
		RenderSystem.depthMask(true);
		RenderSystem.enableDepthTest();
	}
}
