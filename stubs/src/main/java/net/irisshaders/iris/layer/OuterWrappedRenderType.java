// Stand-in for Iris's OuterWrappedRenderType: a render type wrapped in an extra state shard.
package net.irisshaders.iris.layer;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

public class OuterWrappedRenderType extends RenderType {
    private final RenderStateShard extra;
    private final RenderType wrapped;

    private OuterWrappedRenderType(String name, RenderType wrapped, RenderStateShard extra) {
        super(name);
        this.wrapped = wrapped;
        this.extra = extra;
    }

    /** Wraps the type, unless it is already wrapped in this shard. */
    public static RenderType wrapExactlyOnce(String name, RenderType wrapped, RenderStateShard extra) {
        if (wrapped instanceof OuterWrappedRenderType outer && outer.extra == extra) {
            return wrapped;
        }
        return new OuterWrappedRenderType(name, wrapped, extra);
    }

    public RenderType unwrap() {
        return wrapped;
    }
}
