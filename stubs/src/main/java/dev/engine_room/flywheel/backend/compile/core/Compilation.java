// Stand-in for Flywheel's Compilation: compiles one stage of a Flywheel shader program: the source
// goes to GL through GlCompat.
package dev.engine_room.flywheel.backend.compile.core;

import dev.engine_room.flywheel.backend.gl.GlCompat;

public class Compilation {
    private static int nextShader = 1_000_000;

    /** The shader made from the source. */
    public int compile(CharSequence source) {
        int shader = nextShader++;
        GlCompat.safeShaderSource(shader, source);
        return shader;
    }
}
