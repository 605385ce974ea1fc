/*
 * After Iris transforms a program, finds the first DoBorderFog definition in the fragment source
 * that takes a float lPos parameter. Just before that definition it declares the two fog uniforms.
 * As the first statement of the function body it inserts a line that remaps lPos. The transform
 * hook then marks IPPortalViewDistance.packFogPatched when the final fragment source names
 * ipa_portalFogEnd. The Iris reload mixin clears that mark again.
 */
package velretix.imm_ptl.core.compat.mixin.iris;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.TransformPatcher;
import net.irisshaders.iris.pipeline.transform.parameter.Parameters;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.render.IPPortalViewDistance;

/**
 * Patches a pack's {@code DoBorderFog(..., float lPos, ...)} function in transformed fragment
 * shaders: {@code lPos} is remapped so the fog spans from {@code ipa_portalFogStart} to
 * {@code ipa_portalFogEnd} whenever the end is positive.
 */
@Mixin(value = TransformPatcher.class, remap = false)
public class MixinIrisTransformPatcher_PortalViewFog {
    @Unique
    private static final Pattern ip_BORDER_FOG = Pattern.compile(
        "void\\s+DoBorderFog\\s*\\([^)]*\\bfloat\\s+lPos\\b[^)]*\\)\\s*\\{");
    
    @Inject(method = "transformInternal", at = @At("RETURN"))
    private static void ip_patchBorderFog(
        String name, Map<PatchShaderType, String> inputs, Parameters parameters,
        CallbackInfoReturnable<Map<PatchShaderType, String>> cir
    ) {
        Map<PatchShaderType, String> map = cir.getReturnValue();
        String code = map.get(PatchShaderType.FRAGMENT);
        if (code == null) {
            return;
        }
        // Seeing the uniform name means the declarations exist already, so a second pass never
        // declares them twice.
        if (code.contains("ipa_portalFogEnd")) {
            // Already patched
            return;
        }
        
        Matcher m = ip_BORDER_FOG.matcher(code);
        // Without a match the source is left unchanged, and ip_notePatchedBorderFog will not set
        // the flag for it.
        if (!m.find()) {
            return;
        }

        String start = "ipa_portalFogStart";
        String end = "ipa_portalFogEnd";
        // Example: start 64, end 128 and lPos 96 give 1.25 * renderDistance * 32 / 64 = 0.625 *
        // renderDistance. lPos at or below start becomes 0, and max(..., 1.0) keeps the divisor
        // positive when end is at most start. An end of 0 or less leaves lPos untouched.
        String patched = code.substring(0, m.start())
            + "uniform float " + start + ";\n"
            + "uniform float " + end + ";\n"
            + m.group() + "\n"
            + "    if (" + end + " > 0.0) lPos = 1.25 * renderDistance * max(0.0, lPos - " + start + ") / max(" + end + " - " + start + ", 1.0);\n"
            + code.substring(m.end());
        map.put(PatchShaderType.FRAGMENT, patched);
    }
    
    /**
     * Records that a transformed fragment shader carries the patched border fog.
     */
    @Inject(method = "transform", at = @At("RETURN"))
    private static void ip_notePatchedBorderFog(String name, String vertex, String geometry, String tessControl,
                                                String tessEval, String fragment, Parameters parameters,
                                                CallbackInfoReturnable<Map<PatchShaderType, String>> cir) {
        // Only checks the final fragment text for the uniform name, so a pack that already names
        // ipa_portalFogEnd also sets the flag.
        String code = cir.getReturnValue().get(PatchShaderType.FRAGMENT);
        if (code != null && code.contains("ipa_portalFogEnd")) {
            IPPortalViewDistance.packFogPatched = true;
        }
    }
}
