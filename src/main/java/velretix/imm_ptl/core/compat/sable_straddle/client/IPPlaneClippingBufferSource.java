/*
 * A buffer source whose consumers keep only the geometry on one side of a plane (see
 * IPPlaneClippingVertexConsumer), one consumer for each render type, wrapped around the consumer
 * the delegate gives for that type. Sources nest: flush hands on everything still held, through
 * every clipping consumer below.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Vector3f;

public class IPPlaneClippingBufferSource implements MultiBufferSource {
    private final MultiBufferSource delegate;
    private final Vector3f normal;
    private final Vector3f anchor;
    private final Map<RenderType, VertexConsumer> delegateBuffers = new LinkedHashMap<>();
    private final Map<RenderType, IPPlaneClippingVertexConsumer> clippers = new LinkedHashMap<>();
    private RenderType lastType;

    public IPPlaneClippingBufferSource(MultiBufferSource delegate, Vector3f normal, Vector3f anchor) {
        this.delegate = delegate;
        this.normal = new Vector3f(normal);
        this.anchor = new Vector3f(anchor);
    }

    /**
     * The clipping consumer of the type; asking for another type than the last first flushes the
     * last type's clipper, before the delegate may end that batch. When the delegate now gives
     * another consumer for the type, the old clipper is flushed and a new one wraps the new
     * consumer.
     */
    @Override
    public VertexConsumer getBuffer(RenderType type) {
        if (lastType != null && lastType != type) {
            IPPlaneClippingVertexConsumer last = clippers.get(lastType);
            if (last != null) {
                last.flush();
            }
        }
        lastType = type;
        VertexConsumer inner = delegate.getBuffer(type);
        IPPlaneClippingVertexConsumer clipper = clippers.get(type);
        if (clipper == null || delegateBuffers.get(type) != inner) {
            if (clipper != null) {
                clipper.flush();
            }
            clipper = new IPPlaneClippingVertexConsumer(inner, normal, anchor);
            clippers.put(type, clipper);
            delegateBuffers.put(type, inner);
        }
        return clipper;
    }

    public void flush() {
        clippers.values().forEach(IPPlaneClippingVertexConsumer::flush);
    }
}
