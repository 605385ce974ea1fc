// Stand-in for Colorwheel's ClrwlCompilation: compiles one of its shader programs' stages: the
// source goes to GL through Flywheel's GlCompat.
package dev.djefrey.colorwheel.compile.core;

import dev.engine_room.flywheel.backend.gl.GlCompat;

public class ClrwlCompilation {
    private static int nextShader = 1;

    /** The shader made from the source. */
    public int compile(CharSequence source) {
        int shader = nextShader++;
        GlCompat.safeShaderSource(shader, source);
        return shader;
    }
}
