// Stand-in for Colorwheel's ClrwlFrameUniforms: the per-frame uniforms, set from a render context;
// kept (the level they were last set for), not uploaded.
package dev.djefrey.colorwheel.engine.uniform;

import dev.engine_room.flywheel.api.backend.RenderContext;

public final class ClrwlFrameUniforms {
    private static RenderContext context;

    private ClrwlFrameUniforms() {
    }

    public static void update(RenderContext context) {
        ClrwlFrameUniforms.context = context;
    }

    public static RenderContext context() {
        return context;
    }
}
