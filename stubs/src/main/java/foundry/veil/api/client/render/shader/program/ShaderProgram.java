// Stand-in for Veil's ShaderProgram: a compiled shader's uniforms, by name, keeping the values set
// on them. Binding it makes it the one VeilRenderSystem.getShader gives.
package foundry.veil.api.client.render.shader.program;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import foundry.veil.api.client.render.VeilRenderSystem;

public class ShaderProgram {
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    public ShaderProgram(Set<String> uniformNames) {
        uniformNames.forEach(name -> uniforms.put(name, new Uniform()));
    }

    public void bind() {
        VeilRenderSystem.setShader(this);
    }

    public boolean hasUniform(CharSequence name) {
        return uniforms.containsKey(name.toString());
    }

    /** The uniform, or one that keeps what is set on it and goes nowhere when the shader has none. */
    public Uniform getUniformSafe(CharSequence name) {
        return uniforms.getOrDefault(name.toString(), new Uniform());
    }

    /** One uniform's value. */
    public static class Uniform {
        private final float[] value = new float[4];

        public void setVector(float x, float y, float z, float w) {
            value[0] = x;
            value[1] = y;
            value[2] = z;
            value[3] = w;
        }
    }
}
