/*
 * Rewrites GLSL vertex sources so each Colorwheel vertex program writes two clip distances: a
 * portal plane measured from the camera and a ship plane computed from the vertex position without
 * subtracting the camera. patchSource finds Colorwheel's entry and the last call to the pack main,
 * inserts uniform and buffer declarations before the entry, computes clip values right before the
 * call and writes them after it, then hands the code after the call to patchShipClipMain. For
 * indirect programs updateShipClipBinding picks a storage buffer binding, which shipClipBinding
 * exposes. Sources without the expected markers pass through unchanged, with a one-time log.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.gl.sampler.SamplerLimits;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Patches Colorwheel vertex shader sources with IP's portal clipping plane
 * ({@code gl_ClipDistance[0]}) and a ship clipping plane ({@code gl_ClipDistance[1]}).
 * <p>
 * In the shadow pass the portal clipping plane is not applied.
 */
public final class IPColorwheelPortalClip {
	private static final Logger LOGGER = LogUtils.getLogger();
	
	/** Colorwheel's vertex entry, which calls the pack's main. */
	private static final String MAIN_SIGNATURE = "void _clrwl_main(FlwInstance";
	private static final String PACK_MAIN_CALL = "_clrwl_shader_main();";
	private static final String GEOMETRY_MAIN = "void _clrwl_main()";
	/** The indirect program's per-draw matrix read. */
	private static final String INDIRECT_UNPACK = "_flw_unpackMatrices(_flw_matrices[draw.matrixIndex]";
	/** The instancing program's model matrix assignment. */
	private static final String INSTANCING_MATRIX = "_flw_modelMatrix = _flw_modelMatrixUniform;";
	private static final Pattern MAIN_START = Pattern.compile("void\\s+main\\s*\\(\\s*\\)\\s*\\{");
	
	/**
	 * Storage buffer bindings taken to be used by Colorwheel; the crossing-cut buffer is placed
	 * after these and the pack's own buffers.
	 */
	private static final int COLORWHEEL_BINDINGS = 10;
	
	/**
	 * The binding of the crossing-cut array in the indirect programs, or -1 if there is none.
	 */
	private static volatile int shipClipBinding = -1;
	/**
	 * Makes the first binding outcome get logged even when it equals the initial -1.
	 */
	private static boolean bindingLogged;
	
	/**
	 * Each of these flags limits its message to once per run.
	 */
	private static boolean logged;
	private static boolean failureLogged;
	private static boolean perVertexLogged;
	private static boolean geometryLogged;
	
	private IPColorwheelPortalClip() {
	}
	
	public static CharSequence patchSource(@Nullable CharSequence source) {
		if (source == null) {
			return null;
		}
		
		String text = source.toString();
		int main = text.indexOf(MAIN_SIGNATURE);
		if (main < 0) {
			// not a Colorwheel vertex program; geometry programs are left unclipped
			if (!geometryLogged && text.contains(GEOMETRY_MAIN) && text.contains("EmitVertex")) {
				geometryLogged = true;
				LOGGER.info("[IPColorwheelClip] the shader pack gives a Colorwheel program a geometry shader: its parts are not clipped in portal views");
			}
			return source;
		}
		
		// the pack main must be called after Colorwheel's entry
		int call = text.lastIndexOf(PACK_MAIN_CALL);
		// lastIndexOf gives -1 when the call is missing, which is also below main, so a missing
		// call and a call found only before the entry both end here.
		if (call < main) {
			if (!failureLogged) {
				failureLogged = true;
				LOGGER.warn("[IPColorwheelClip] a Colorwheel vertex shader has no \"{}\" after _clrwl_main: Colorwheel changed, its parts are not clipped in portal views", PACK_MAIN_CALL);
			}
			return source;
		}
		if (text.contains("gl_PerVertex")) {
			// programs that redeclare gl_PerVertex are left as they are
			if (!perVertexLogged) {
				perVertexLogged = true;
				LOGGER.info("[IPColorwheelClip] a Colorwheel vertex shader redeclares gl_PerVertex: left unclipped in portal views");
			}
			return source;
		}
		
		String uniform = "iportal_ClippingEquation";
		String ship = "ipa_ShipClipEquation";
		// the code after the pack main call holds the per-draw matrix reads
		String tail = text.substring(call + PACK_MAIN_CALL.length());
		// The indirect matrix read is looked for only after the pack main call, so a program
		// counts as indirect only if the read appears there.
		boolean indirect = tail.contains(INDIRECT_UNPACK);
		// -1: no crossing-cut buffer, the ship plane comes from the uniform only
		int binding = indirect ? updateShipClipBinding() : -1;
		// ipa_shipClip starts at (0, 0, 0, 1): the dot product is 0 and w adds 1, so the distance
		// is 1 and nothing is clipped until a plane is assigned.
		StringBuilder declarations = new StringBuilder()
			.append("uniform vec4 ").append(uniform).append(";\n")
			.append("uniform vec4 ").append(ship).append(";\n")
			.append("vec4 ipa_shipClip = vec4(0.0, 0.0, 0.0, 1.0);\n");
		// The buffer block is declared only when a binding was found, and only in FLW_EMBEDDED
		// builds; without a binding, patchShipClipMain is told not to read it.
		if (binding >= 0) {
			declarations
				.append("#ifdef FLW_EMBEDDED\n")
				.append("layout(std430, binding = ").append(binding).append(") restrict readonly buffer IpaShipClipBuffer {\n")
				.append("    vec4 ipa_shipClips[];\n")
				.append("};\n")
				.append("#endif\n");
		}
		
		// In the shadow pass the portal distance is the constant 1.0, which is positive and never
		// clips.
		String beforeCall = "\n#ifdef _CLRWL_IS_SHADOW_PASS\n" +
			"    float ipa_clip0 = 1.0;\n" +
			"#else\n" +
			"    float ipa_clip0 = dot(flw_vertexPos.xyz - flw_cameraPos, " + uniform + ".xyz) + " + uniform + ".w;\n" +
			"#endif\n" +
			// the ship plane applies in every pass
			"    float ipa_clip1 = dot(flw_vertexPos.xyz, ipa_shipClip.xyz) + ipa_shipClip.w;\n" +
			"    ";
		String afterCall = "\n    gl_ClipDistance[0] = ipa_clip0;" +
			"\n    gl_ClipDistance[1] = ipa_clip1;";
		// clip distances are computed before the pack main call and written after it
		String patched = text.substring(0, main)
			+ declarations
			+ text.substring(main, call)
			+ beforeCall + PACK_MAIN_CALL + afterCall
			+ patchShipClipMain(tail, ship, binding >= 0);
		
		if (!logged) {
			logged = true;
			LOGGER.info("[IPColorwheelClip] patching Colorwheel vertex programs with IP's front clipping plane");
		}
		return patched;
	}
	
	/**
	 * Sets the ship plane from the uniform at the start of the last {@code main}, from the
	 * per-draw buffer after each indirect matrix read (when the buffer is bound), and from the
	 * uniform after the instancing model matrix assignment.
	 */
	private static String patchShipClipMain(String tail, String ship, boolean planeBuffer) {
		// All matches are walked so that mainEnd ends up just after the opening brace of the last
		// main in the tail.
		Matcher matcher = MAIN_START.matcher(tail);
		int mainEnd = -1;
		while (matcher.find()) {
			mainEnd = matcher.end();
		}
		if (mainEnd < 0) {
			if (!failureLogged) {
				failureLogged = true;
				LOGGER.warn("[IPColorwheelClip] a Colorwheel vertex shader has no main after _clrwl_main: Colorwheel changed, crossing parts are not cut");
			}
			return tail;
		}
		// The uniform plane is set first in main, so programs without a per-draw read still clip
		// by it.
		tail = tail.substring(0, mainEnd)
			+ "\n    ipa_shipClip = " + ship + ";"
			+ tail.substring(mainEnd);
		
		if (planeBuffer) {
			// after each matrix read, take the draw's plane from the buffer
			int from = 0;
			while (true) {
				int unpack = tail.indexOf(INDIRECT_UNPACK, from);
				if (unpack < 0) {
					break;
				}
				// The insert goes after the first ';' following the read, that is, after the
				// statement that holds it.
				int end = tail.indexOf(';', unpack);
				if (end < 0) {
					break;
				}
				String insert = "\n            ipa_shipClip = ipa_shipClips[draw.matrixIndex];";
				tail = tail.substring(0, end + 1) + insert + tail.substring(end + 1);
				// from moves past the inserted text, so the loop continues with the next read and
				// never matches the same one twice.
				from = end + 1 + insert.length();
			}
		}
		// instancing programs take the plane from the uniform
		int instancing = tail.indexOf(INSTANCING_MATRIX);
		// Only the first instancing assignment gets the uniform plane.
		if (instancing >= 0) {
			int end = instancing + INSTANCING_MATRIX.length();
			tail = tail.substring(0, end) + "\n        ipa_shipClip = " + ship + ";" + tail.substring(end);
		}
		return tail;
	}
	
	public static int shipClipBinding() {
		return shipClipBinding;
	}
	
	private static int updateShipClipBinding() {
		int binding = -1;
		int max = -1;
		try {
			// first binding after Colorwheel's and the pack's buffers, if within the limit
			int packBuffers = Iris.getCurrentPack().map(pack -> pack.getBufferObjects().keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1).orElse(0);
			max = SamplerLimits.get().getMaxShaderStorageUnits();
			int candidate = COLORWHEEL_BINDINGS + packBuffers;
			// With pack buffers at 0 to 3 the candidate is 10 + 4 = 14, which a limit of 16
			// accepts and a limit of 14 or less turns into -1.
			binding = candidate < max ? candidate : -1;
		}
		catch (Throwable t) {
			LOGGER.warn("[IPColorwheelClip] cannot place the crossing-cut buffer: {}", t.toString());
		}
		// Logs on the first call and afterwards only when the chosen binding changes.
		if (binding != shipClipBinding || !bindingLogged) {
			bindingLogged = true;
			if (binding >= 0) {
				LOGGER.info("[IPColorwheelClip] crossing cut planes of Colorwheel's indirect programs at storage buffer binding {}", binding);
			}
			else {
				LOGGER.warn(
					"[IPColorwheelClip] no free storage buffer binding (limit {}): Colorwheel's indirect " +
						"backend draws crossing carriages and straddling ships uncut",
					max
				);
			}
		}
		// Written on every patched indirect program, so shipClipBinding reports the binding of the
		// most recent patch.
		shipClipBinding = binding;
		return binding;
	}
}
