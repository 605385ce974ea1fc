// Stand-in for Iris's ProgramUniforms: a program's uniforms; per-frame ones are read from their
// sources at the first update of each frame and kept.
package net.irisshaders.iris.gl.program;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.DoubleSupplier;

import net.irisshaders.iris.gl.uniform.UniformHolder;
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency;
import net.irisshaders.iris.uniforms.SystemTimeUniforms;

public class ProgramUniforms {
    private final Map<String, DoubleSupplier> perFrame;
    private final Map<String, Double> values = new LinkedHashMap<>();
    int lastFrame = -1;

    private ProgramUniforms(Map<String, DoubleSupplier> perFrame) {
        this.perFrame = perFrame;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void update() {
        int frame = SystemTimeUniforms.COUNTER.getAsInt();
        if (lastFrame != frame) {
            lastFrame = frame;
            perFrame.forEach((name, source) -> values.put(name, source.getAsDouble()));
        }
    }

    /** The value a uniform was last given, NaN before any. */
    public double getValue(String name) {
        return values.getOrDefault(name, Double.NaN);
    }

    public static final class Builder implements UniformHolder {
        private final Map<String, DoubleSupplier> perFrame = new LinkedHashMap<>();

        @Override
        public UniformHolder uniform1f(UniformUpdateFrequency updateFrequency, String name, DoubleSupplier value) {
            perFrame.put(name, value);
            return this;
        }

        public ProgramUniforms buildUniforms() {
            return new ProgramUniforms(perFrame);
        }
    }
}
