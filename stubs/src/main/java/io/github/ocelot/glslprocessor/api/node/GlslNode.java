// Stand-in for the GLSL processor's GlslNode: one top-level declaration or one statement, with its
// source text.
package io.github.ocelot.glslprocessor.api.node;

public interface GlslNode {
    String getSourceString();

    /** A node kept as the text it was parsed from. */
    static GlslNode of(String source) {
        return () -> source;
    }
}
