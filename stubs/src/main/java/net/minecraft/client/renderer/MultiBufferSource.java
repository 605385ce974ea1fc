// Stand-in for Minecraft's MultiBufferSource: a vertex consumer for each render type, and the
// game's buffer source that draws them.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** The game's immediate source: a buffer per render type, drawn and emptied by endBatch. */
    class BufferSource implements MultiBufferSource {
        private final ByteBufferBuilder bytes = new ByteBufferBuilder(262144);
        private final Map<RenderType, BufferBuilder> buffers = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return buffers.computeIfAbsent(type, t -> new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY));
        }

        public void endBatch(RenderType type) {
            BufferBuilder buffer = buffers.remove(type);
            MeshData mesh = buffer != null ? buffer.build() : null;
            if (mesh != null) {
                type.draw(mesh);
            }
        }

        public void endBatch() {
            for (RenderType type : new ArrayList<>(buffers.keySet())) {
                endBatch(type);
            }
        }
    }
}
