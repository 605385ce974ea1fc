// Stand-in for Flywheel's GlProgram: a linked shader program and the uniforms it declares, by
// location. Plain: no GL program behind it.
package dev.engine_room.flywheel.backend.gl.shader;

import java.util.List;

public class GlProgram {
    private final List<String> uniforms;

    public GlProgram(List<String> uniforms) {
        this.uniforms = uniforms;
    }

    /** The uniform's location, or -1 when the program does not declare it. */
    public int getUniformLocation(String name) {
        return uniforms.indexOf(name);
    }
}
