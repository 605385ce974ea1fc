// Stand-in for Iris's BufferSourceWrapper: a buffer source that changes each render type asked for.
package net.irisshaders.iris.layer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

public class BufferSourceWrapper implements MultiBufferSource {
    private final MultiBufferSource source;
    private final Function<RenderType, RenderType> wrap;

    public BufferSourceWrapper(MultiBufferSource source, Function<RenderType, RenderType> wrap) {
        this.source = source;
        this.wrap = wrap;
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        return source.getBuffer(wrap.apply(type));
    }
}
