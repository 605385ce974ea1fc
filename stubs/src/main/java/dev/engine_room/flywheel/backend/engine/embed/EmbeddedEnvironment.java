// Stand-in for Flywheel's EmbeddedEnvironment: an embedding made by an engine, nested in a parent
// embedding or none, with its slot in the engine's matrix buffer; deleted when its owner goes.
package dev.engine_room.flywheel.backend.engine.embed;

import dev.engine_room.flywheel.api.backend.Engine;
import dev.engine_room.flywheel.api.visualization.VisualEmbedding;

import org.jetbrains.annotations.Nullable;

public class EmbeddedEnvironment implements VisualEmbedding {
    private final Engine engine;
    @Nullable
    private final EmbeddedEnvironment parent;
    public int matrixIndex;
    private boolean deleted;

    public EmbeddedEnvironment(Engine engine, @Nullable EmbeddedEnvironment parent, int matrixIndex) {
        this.engine = engine;
        this.parent = parent;
        this.matrixIndex = matrixIndex;
    }

    /** An embedding's instances lie around its own pose, not the world's origin. */
    @Override
    public net.minecraft.core.Vec3i renderOrigin() {
        return net.minecraft.core.Vec3i.ZERO;
    }

    /** Sets up a draw of its instances with the program; plain: its pose is not uploaded. */
    public void setupDraw(dev.engine_room.flywheel.backend.gl.shader.GlProgram program) {
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void delete() {
        deleted = true;
    }
}
