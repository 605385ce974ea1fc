// Stand-in for the GLSL processor's GlslInjectionPoint: where in a shader's top level new nodes go.
package io.github.ocelot.glslprocessor.api;

public enum GlslInjectionPoint {
    /** Just before the main function (at the end when there is none). */
    BEFORE_MAIN
}
