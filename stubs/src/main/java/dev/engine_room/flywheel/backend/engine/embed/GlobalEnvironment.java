// Stand-in for Flywheel's GlobalEnvironment: the environment of instances drawn outside any
// embedding, in the world's own frame. Setting up a draw is plain: it sets nothing of its own.
package dev.engine_room.flywheel.backend.engine.embed;

import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

public final class GlobalEnvironment {
    public static final GlobalEnvironment INSTANCE = new GlobalEnvironment();

    private GlobalEnvironment() {
    }

    public void setupDraw(GlProgram program) {
    }
}
