/*
 * Cuts the hot-air balloon overlay of a straddling ship at its keep plane by adding a second clip
 * distance to the overlay's vertex shader. init registers patchShader with Veil's preprocessor
 * registry. patchShader appends the ipa_BalloonClip uniform and a gl_ClipDistance[1] write to the
 * end of the overlay's main. At draw time, render finds the ship that contains the region's
 * origin, that ship's keep plane and the bound shader. It uploads the plane as (normal, w) and
 * enables clip distance 1 only for that region's draw. If any link is missing, or the shader lacks
 * the uniform, the region is drawn unchanged.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import com.mojang.logging.LogUtils;

import dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.effect.HeatedCulledRenderRegion;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import foundry.veil.api.client.render.VeilRenderSystem;
import foundry.veil.api.client.render.shader.processor.ShaderPreProcessor;
import foundry.veil.api.client.render.shader.program.ShaderProgram;
import foundry.veil.platform.VeilEventPlatform;

import io.github.ocelot.glslprocessor.api.GlslInjectionPoint;
import io.github.ocelot.glslprocessor.api.GlslParser;
import io.github.ocelot.glslprocessor.api.node.GlslTree;
import io.github.ocelot.glslprocessor.api.node.function.GlslFunctionNode;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.sable_straddle.IPShipScale;

// Cuts aeronautics' hot-air balloon overlays at the straddle plane of the ship they belong to,
// using a clip distance written by the patched overlay vertex shader.
public final class IPBalloonOverlayClip {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final String UNIFORM = "ipa_BalloonClip";
	/**
	 * Set after the first cut so the info line is logged once per run; nothing resets it.
	 */
	private static boolean logged;
	
	private IPBalloonOverlayClip() {
	}
	
	public static void init() {
		// The preprocessor sees every shader Veil processes; patchShader itself filters out all
		// but the overlay.
		VeilEventPlatform.INSTANCE.onVeilAddShaderProcessors((resourceProvider, registry) ->
			registry.addPreprocessor(IPBalloonOverlayClip::patchShader)
		);
	}
	
	// Pure append to the hot-air overlay vertex shader; every other file falls through untouched.
	private static void patchShader(ShaderPreProcessor.Context context, GlslTree tree) {
		ResourceLocation name = context.name();
		if (context.isVertex()
				&& context.isSourceFile()
				&& name != null
				&& "aeronautics".equals(name.getNamespace())
				&& name.getPath().matches("(.*/)?hot_air_overlay(\\.vsh)?")) {
			try {
				tree.getBody().addAll(GlslInjectionPoint.BEFORE_MAIN,
					GlslParser.parse("uniform vec4 " + UNIFORM + ";").getBody());
				// The helper function is parsed only to lift out its body, whose statement is
				// appended to main's existing statements, so the clip distance comes from the
				// Position attribute.
				GlslFunctionNode clip = (GlslFunctionNode) GlslParser.parse(
					"void ipa_clip() { gl_ClipDistance[1] = dot(" + UNIFORM + ", vec4(Position, 1.0)); }")
					.functions().findFirst().orElseThrow();
				GlslFunctionNode main = (GlslFunctionNode) tree.mainFunction().orElseThrow();
				main.getBody().addAll(clip.getBody());
				LOGGER.info("[IPBalloonClip] patched {} with the straddle clip plane", context.name());
			} catch(Exception e) {
				LOGGER.error("[IPBalloonClip] could not patch {}; balloons of straddling ships are not cut",
					context.name(), e);
			}
		}
	}
	
	// Wraps HeatedCulledRenderRegion.render. The shader is fetched at render time.
	public static void render(HeatedCulledRenderRegion region, Matrix4f modelView, Matrix4f projection) {
		Vec3 origin = region.getOrigin();
		ClientSubLevel ship = origin == null ? null
			: Sable.HELPER.getContainingClient(origin);
		IPStraddleRender.KeepPlane plane = ship == null ? null
			: IPStraddleRender.planeFor(ship);
		ShaderProgram shader = plane == null ? null
			: VeilRenderSystem.getShader();
		// Every missing step falls back to a plain draw; hasUniform also rejects a bound shader
		// that is not the patched overlay.
		if (shader == null || !shader.hasUniform(UNIFORM)) {
			region.render(modelView, projection);
			return;
		}
		Pose3dc pose = ship.renderPose();
		Vector3d n = IPShipScale.clipNormal(pose, plane.normal().x, plane.normal().y, plane.normal().z);
		// w is the plane's distance at the region origin, taken through the render pose, plus the
		// plane's reach, so the shader's dot product yields w at Position zero and clips vertices
		// where it goes negative.
		double w = plane.distance(pose.transformPosition(origin)) + plane.reach();
		shader.getUniformSafe(UNIFORM).setVector((float) n.x, (float) n.y, (float) n.z, (float) w);
		if (!logged) {
			logged = true;
			LOGGER.info("[IPBalloonClip] cutting the hot-air overlay of straddling ship {}", ship.getUniqueId());
		}
		// Clip distance 1 is enabled only around this draw.
		GL11.glEnable(GL30.GL_CLIP_DISTANCE1);
		try {
			region.render(modelView, projection);
		} finally {
			GL11.glDisable(GL30.GL_CLIP_DISTANCE1);
		}
	}
}
