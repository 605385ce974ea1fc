// Stand-in for Flywheel's GlProgram: a linked shader program and the uniforms it declares, by
// location, and the vec4 values set on them. Plain: no GL program behind it.
package dev.engine_room.flywheel.backend.gl.shader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlProgram {
    private final List<String> uniforms;
    private final Map<String, float[]> values = new HashMap<>();

    public GlProgram(List<String> uniforms) {
        this.uniforms = uniforms;
    }

    /** The uniform's location, or -1 when the program does not declare it. */
    public int getUniformLocation(String name) {
        return uniforms.indexOf(name);
    }

    /** Sets a vec4 uniform the program declares; others are ignored. */
    public void setVec4(String name, float x, float y, float z, float w) {
        if (uniforms.contains(name)) {
            values.put(name, new float[]{x, y, z, w});
        }
    }

    public float[] getVec4(String name) {
        return values.get(name);
    }
}
