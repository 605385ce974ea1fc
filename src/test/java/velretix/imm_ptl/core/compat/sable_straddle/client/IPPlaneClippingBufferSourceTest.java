package velretix.imm_ptl.core.compat.sable_straddle.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/**
 * Two nested clipping sources, as a straddling ship's far half is drawn inside a portal view: a
 * quad across both planes keeps only the corner on the kept side of each, with its texture
 * coordinates interpolated at the cut, and the outer flush alone hands everything down.
 */
class IPPlaneClippingBufferSourceTest {
    @Test
    void aQuadAcrossTwoNestedPlanesKeepsTheCornerOnBothKeptSides() {
        BufferBuilder builder = new BufferBuilder(new ByteBufferBuilder(256), VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
        IPPlaneClippingBufferSource inner = new IPPlaneClippingBufferSource(type -> builder, new Vector3f(1, 0, 0), new Vector3f());
        IPPlaneClippingBufferSource outer = new IPPlaneClippingBufferSource(inner, new Vector3f(0, 1, 0), new Vector3f(0, 0.5f, 0));

        VertexConsumer consumer = outer.getBuffer(RenderType.solid());
        float[][] corners = {{-1, 0}, {1, 0}, {1, 1}, {-1, 1}};
        for (float[] corner : corners) {
            consumer.addVertex(corner[0], corner[1], 0).setColor(255, 255, 255, 255).setUv((corner[0] + 1) / 2, corner[1]);
        }
        // A quad wholly on the cut side of the outer plane leaves nothing.
        for (float[] corner : corners) {
            consumer.addVertex(corner[0], corner[1] - 2, 0).setColor(255, 255, 255, 255).setUv(0, 0);
        }
        assertNull(builder.build());
        outer.flush();

        List<MeshData.Vertex> kept = builder.buildOrThrow().vertices;
        assertEquals(4, kept.size());
        float[][] expected = {{0, 0.5f, 0.5f}, {1, 0.5f, 1}, {1, 1, 1}, {0, 1, 0.5f}};
        for (float[] want : expected) {
            assertEquals(1, kept.stream().filter(v -> v.x == want[0] && v.y == want[1] && v.u == want[2]).count(),
                "one kept vertex at " + want[0] + ", " + want[1] + " with u " + want[2]);
        }
    }
}
