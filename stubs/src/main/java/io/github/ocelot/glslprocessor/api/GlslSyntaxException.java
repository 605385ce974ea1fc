// Stand-in for the GLSL processor's GlslSyntaxException: the source could not be parsed.
package io.github.ocelot.glslprocessor.api;

public class GlslSyntaxException extends Exception {
    public GlslSyntaxException(String message) {
        super(message);
    }
}
