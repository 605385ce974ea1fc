/*
 * A vertex consumer that keeps only the geometry on one side of a plane: the side where
 * normal · (p − anchor) ≥ 0, p being each vertex's position as it arrives (already through the
 * pose). Vertices are held until their quad is whole; a quad across the plane is cut there, its
 * attributes interpolated, and the kept part is handed on as quads. flush hands on what is still
 * held, and flushes a clipping consumer it hands on to.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

public class IPPlaneClippingVertexConsumer implements VertexConsumer {
    private static final int QUAD = 4;

    private final VertexConsumer delegate;
    private final Vector3f normal;
    private final Vector3f anchor;
    private final List<Vertex> primitive = new ArrayList<>(QUAD);
    private Vertex current;

    public IPPlaneClippingVertexConsumer(VertexConsumer delegate, Vector3f normal, Vector3f anchor) {
        this.delegate = delegate;
        this.normal = new Vector3f(normal);
        this.anchor = new Vector3f(anchor);
    }

    /** One vertex with the elements it was given; an element never given is not handed on. */
    private static final class Vertex {
        float x, y, z;
        float r = -1, g, b, a;
        float u = Float.NaN, v;
        float uv1u = Float.NaN, uv1v;
        float uv2u = Float.NaN, uv2v;
        float nx = Float.NaN, ny, nz;

        Vertex lerp(Vertex to, float t) {
            Vertex m = new Vertex();
            m.x = mix(x, to.x, t);
            m.y = mix(y, to.y, t);
            m.z = mix(z, to.z, t);
            m.r = r < 0 ? -1 : mix(r, to.r, t);
            m.g = mix(g, to.g, t);
            m.b = mix(b, to.b, t);
            m.a = mix(a, to.a, t);
            m.u = mix(u, to.u, t);
            m.v = mix(v, to.v, t);
            m.uv1u = uv1u;
            m.uv1v = uv1v;
            m.uv2u = mix(uv2u, to.uv2u, t);
            m.uv2v = mix(uv2v, to.uv2v, t);
            m.nx = nx;
            m.ny = ny;
            m.nz = nz;
            return m;
        }

        private static float mix(float from, float to, float t) {
            return from + (to - from) * t;
        }
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        endVertex();
        current = new Vertex();
        current.x = x;
        current.y = y;
        current.z = z;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        current.r = red;
        current.g = green;
        current.b = blue;
        current.a = alpha;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        current.u = u;
        current.v = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        current.uv1u = u;
        current.uv1v = v;
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        current.uv2u = u;
        current.uv2v = v;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        current.nx = x;
        current.ny = y;
        current.nz = z;
        return this;
    }

    private void endVertex() {
        if (current != null) {
            primitive.add(current);
            current = null;
            if (primitive.size() == QUAD) {
                emit(clip(primitive));
                primitive.clear();
            }
        }
    }

    /**
     * Hands on every vertex still held (a quad not yet whole goes on only if all of it is kept),
     * then flushes the consumer it hands on to when that clips too.
     */
    public void flush() {
        endVertex();
        if (!primitive.isEmpty() && primitive.stream().allMatch(p -> distance(p) >= 0)) {
            primitive.forEach(this::send);
        }
        primitive.clear();
        if (delegate instanceof IPPlaneClippingVertexConsumer clipping) {
            clipping.flush();
        }
    }

    private float distance(Vertex p) {
        return normal.x * (p.x - anchor.x) + normal.y * (p.y - anchor.y) + normal.z * (p.z - anchor.z);
    }

    /** The polygon's part on the kept side (Sutherland–Hodgman against one plane). */
    private List<Vertex> clip(List<Vertex> polygon) {
        List<Vertex> kept = new ArrayList<>(polygon.size() + 1);
        for (int i = 0; i < polygon.size(); i++) {
            Vertex from = polygon.get(i);
            Vertex to = polygon.get((i + 1) % polygon.size());
            float dFrom = distance(from);
            float dTo = distance(to);
            if (dFrom >= 0) {
                kept.add(from);
            }
            if ((dFrom >= 0) != (dTo >= 0)) {
                kept.add(from.lerp(to, dFrom / (dFrom - dTo)));
            }
        }
        return kept;
    }

    /** Hands the polygon on as quads fanned from its first vertex; a lone triangle repeats its last vertex. */
    private void emit(List<Vertex> polygon) {
        for (int i = 1; i + 1 < polygon.size(); i += 2) {
            Vertex last = polygon.get(Math.min(i + 2, polygon.size() - 1));
            send(polygon.get(0));
            send(polygon.get(i));
            send(polygon.get(i + 1));
            send(last);
        }
    }

    private void send(Vertex p) {
        VertexConsumer out = delegate.addVertex(p.x, p.y, p.z);
        if (p.r >= 0) {
            out.setColor(Math.round(p.r), Math.round(p.g), Math.round(p.b), Math.round(p.a));
        }
        if (!Float.isNaN(p.u)) {
            out.setUv(p.u, p.v);
        }
        if (!Float.isNaN(p.uv1u)) {
            out.setUv1((int) p.uv1u, (int) p.uv1v);
        }
        if (!Float.isNaN(p.uv2u)) {
            out.setUv2(Math.round(p.uv2u), Math.round(p.uv2v));
        }
        if (!Float.isNaN(p.nx)) {
            out.setNormal(p.nx, p.ny, p.nz);
        }
    }
}
