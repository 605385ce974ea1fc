// Stand-in for Colorwheel's ClrwlUniforms: binds the uniform buffers of a pass (counted; no GL).
package dev.djefrey.colorwheel.engine.uniform;

public final class ClrwlUniforms {
    private static int bound;

    private ClrwlUniforms() {
    }

    public static void bind(boolean shadow) {
        bound++;
    }
}
