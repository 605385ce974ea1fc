// Stand-in for Colorwheel's ClrwlGbuffersPassUniforms: the uniforms of a shader pack's gbuffers
// pass for a dimension; kept, not uploaded.
package dev.djefrey.colorwheel.engine.uniform;

import dev.engine_room.flywheel.api.backend.RenderContext;

import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

public final class ClrwlGbuffersPassUniforms {
    private static NamespacedId dimension;

    private ClrwlGbuffersPassUniforms() {
    }

    public static void update(RenderContext context, ShaderPack pack, NamespacedId dimension) {
        ClrwlGbuffersPassUniforms.dimension = dimension;
    }

    public static NamespacedId dimension() {
        return dimension;
    }
}
