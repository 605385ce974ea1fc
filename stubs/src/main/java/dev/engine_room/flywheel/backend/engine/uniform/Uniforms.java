// Stand-in for Flywheel's Uniforms: the frame uniforms, set from a render context. Plain: it keeps
// the context they were last set from.
package dev.engine_room.flywheel.backend.engine.uniform;

import dev.engine_room.flywheel.api.backend.RenderContext;

public final class Uniforms {
    private static RenderContext context;

    private Uniforms() {
    }

    public static void update(RenderContext context) {
        Uniforms.context = context;
    }

    public static RenderContext context() {
        return context;
    }
}
