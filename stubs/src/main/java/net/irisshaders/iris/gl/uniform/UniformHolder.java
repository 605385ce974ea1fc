// Stand-in for Iris's UniformHolder: where a program's uniforms are declared with their sources.
package net.irisshaders.iris.gl.uniform;

import java.util.function.DoubleSupplier;

public interface UniformHolder {
    UniformHolder uniform1f(UniformUpdateFrequency updateFrequency, String name, DoubleSupplier value);
}
