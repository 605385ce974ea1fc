// Stand-in for Iris's FullyBufferedMultiBufferSource: entity geometry is kept per render type until a
// flush, which draws each type's buffer (RenderType.draw) and empties it.
package net.irisshaders.batchedentityrendering.impl;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

public class FullyBufferedMultiBufferSource implements MultiBufferSource {
    private final ByteBufferBuilder bytes = new ByteBufferBuilder(262144);
    private final Map<RenderType, BufferBuilder> buffers = new LinkedHashMap<>();

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        return buffers.computeIfAbsent(type, t -> new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY));
    }

    public void endBatch() {
        buffers.forEach((type, buffer) -> {
            MeshData mesh = buffer.build();
            if (mesh != null) {
                type.draw(mesh);
            }
        });
        buffers.clear();
    }

    /**
     * The transparency type is ignored and every buffered render type is drawn, unlike Iris, which
     * flushes only the render types of that transparency type.
     */
    public void endBatchWithType(TransparencyType transparencyType) {
        endBatch();
    }
}
