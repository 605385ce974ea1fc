/*
 * Adapts a buffer source so that every render type it hands out is wrapped once with Iris's block
 * entity render state.
 */
package velretix.imm_ptl.core.compat.iris_compatibility;

import net.irisshaders.iris.layer.BlockEntityRenderStateShard;
import net.irisshaders.iris.layer.OuterWrappedRenderType;
import net.minecraft.client.renderer.MultiBufferSource;

public final class IPIrisRenderTypes {
    private IPIrisRenderTypes() {
    }

    // Wraps every render type requested from the source with Iris's block entity state
    public static MultiBufferSource asBlockEntity(MultiBufferSource source) {
        // The returned source keeps a reference to the given source and delegates each request to
        // it.
        return renderType -> source.getBuffer(OuterWrappedRenderType.wrapExactlyOnce
            ("iris:block_entity", renderType, BlockEntityRenderStateShard.INSTANCE));
    }
}
