// Stand-in for Iris's block entity render state shard.
package net.irisshaders.iris.layer;

import net.minecraft.client.renderer.RenderStateShard;

public final class BlockEntityRenderStateShard extends RenderStateShard {
    public static final BlockEntityRenderStateShard INSTANCE = new BlockEntityRenderStateShard();

    private BlockEntityRenderStateShard() {
        super("iris:block_entity");
    }
}
