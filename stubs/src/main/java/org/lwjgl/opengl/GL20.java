// Stand-in for LWJGL's GL20: uniforms, a location handed out per program and name, and the values
// set at each (see GL11).
package org.lwjgl.opengl;

import java.util.List;

public class GL20 extends GL15 {
    public static int glGetUniformLocation(int program, CharSequence name) {
        return uniformLocations.computeIfAbsent(List.of(program, name.toString()), key -> newName());
    }

    public static void glUniform1i(int location, int v0) {
        uniforms.put(location, new int[] {v0});
    }

    public static void glUniform2f(int location, float v0, float v1) {
        uniforms.put(location, new float[] {v0, v1});
    }

    public static void glUniform4f(int location, float v0, float v1, float v2, float v3) {
        uniforms.put(location, new float[] {v0, v1, v2, v3});
    }
}
