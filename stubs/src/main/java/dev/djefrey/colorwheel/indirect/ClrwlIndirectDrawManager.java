// Stand-in for Colorwheel's ClrwlIndirectDrawManager: prepares each frame of the indirect backend:
// binds the uniforms, and holds the matrix buffer of its level's embeddings.
package dev.djefrey.colorwheel.indirect;

import dev.djefrey.colorwheel.engine.uniform.ClrwlUniforms;

public class ClrwlIndirectDrawManager {
    private final MatrixBuffer matrixBuffer = new MatrixBuffer();

    public void prepareFrame(boolean shadow) {
        ClrwlUniforms.bind(shadow);
    }

    /** The embeddings' matrices of one level; bound for the passes that read them. */
    public static class MatrixBuffer {
        private int binds;

        public void bind() {
            binds++;
        }

        public int binds() {
            return binds;
        }
    }
}
