// Stand-in for Iris's TransformPatcher: hands a program's stage sources through its patching step
// (which changes nothing here) and returns them by stage.
package net.irisshaders.iris.pipeline.transform;

import java.util.EnumMap;
import java.util.Map;

import net.irisshaders.iris.pipeline.transform.parameter.Parameters;

public final class TransformPatcher {
    private TransformPatcher() {
    }

    public static Map<PatchShaderType, String> transform(String name, String vertex, String geometry, String tessControl,
                                                         String tessEval, String fragment, Parameters parameters) {
        Map<PatchShaderType, String> inputs = new EnumMap<>(PatchShaderType.class);
        put(inputs, PatchShaderType.VERTEX, vertex);
        put(inputs, PatchShaderType.GEOMETRY, geometry);
        put(inputs, PatchShaderType.TESS_CONTROL, tessControl);
        put(inputs, PatchShaderType.TESS_EVAL, tessEval);
        put(inputs, PatchShaderType.FRAGMENT, fragment);
        return transformInternal(name, inputs, parameters);
    }

    private static void put(Map<PatchShaderType, String> inputs, PatchShaderType type, String source) {
        if (source != null) {
            inputs.put(type, source);
        }
    }

    private static Map<PatchShaderType, String> transformInternal(String name, Map<PatchShaderType, String> inputs,
                                                                  Parameters parameters) {
        // This returns a copy of the sources as given; Iris rewrites each stage's GLSL for the
        // pipeline.
        return new EnumMap<>(inputs);
    }
}
