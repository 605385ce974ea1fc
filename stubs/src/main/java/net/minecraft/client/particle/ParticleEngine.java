// Stand-in for Minecraft's ParticleEngine: the client's live particles by render type. Rendering
// draws nothing: it keeps the particles of the client's level that passed the frustum test, in order.
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Predicate;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.culling.Frustum;

public class ParticleEngine {
    private final Map<ParticleRenderType, Queue<Particle>> particles = new IdentityHashMap<>();
    /** The particles drawn by the last render. */
    private final List<Particle> drawnParticles = new ArrayList<>();

    public void add(Particle particle) {
        particles.computeIfAbsent(particle.getRenderType(), type -> new ArrayDeque<>()).add(particle);
    }

    /** Draws the particles in the client's level, of the render types the predicate takes whose box the frustum holds. */
    public void render(LightTexture lightTexture, Camera camera, float partialTick, Frustum frustum,
                       Predicate<ParticleRenderType> renderTypePredicate) {
        drawnParticles.clear();
        for (Map.Entry<ParticleRenderType, Queue<Particle>> entry : particles.entrySet()) {
            if (!renderTypePredicate.test(entry.getKey())) {
                continue;
            }
            for (Particle particle : entry.getValue()) {
                if (particle.level == net.minecraft.client.Minecraft.getInstance().level
                    && frustum.isVisible(particle.getBoundingBox())) {
                    drawnParticles.add(particle);
                }
            }
        }
    }

    public List<Particle> drawnParticles() {
        return drawnParticles;
    }
}
