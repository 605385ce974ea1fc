// Stand-in for Colorwheel's EmbeddedEnvironment: Colorwheel's own embedding, made by its engine,
// nested in a parent or none, with its matrix slot; deleted when its owner goes.
package dev.djefrey.colorwheel.engine.embed;

import dev.djefrey.colorwheel.engine.ClrwlEngine;
import dev.engine_room.flywheel.api.visualization.VisualEmbedding;

import org.jetbrains.annotations.Nullable;

public class EmbeddedEnvironment implements VisualEmbedding {
    private final ClrwlEngine engine;
    @Nullable
    private final EmbeddedEnvironment parent;
    public int matrixIndex;
    private boolean deleted;

    public EmbeddedEnvironment(ClrwlEngine engine, @Nullable EmbeddedEnvironment parent, int matrixIndex) {
        this.engine = engine;
        this.parent = parent;
        this.matrixIndex = matrixIndex;
    }

    /** An embedding's instances lie around its own pose, not the world's origin. */
    @Override
    public net.minecraft.core.Vec3i renderOrigin() {
        return net.minecraft.core.Vec3i.ZERO;
    }

    /** Writes the embedding's matrices at its slot of the engine's buffer. */
    public void flush(long ptr) {
    }

    /** Sets the program's uniforms for drawing this embedding's instances. */
    public void setupDraw(dev.engine_room.flywheel.backend.gl.shader.GlProgram program) {
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void delete() {
        deleted = true;
    }
}
