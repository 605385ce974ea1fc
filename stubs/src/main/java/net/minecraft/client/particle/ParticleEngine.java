// Stand-in for Minecraft's ParticleEngine: the client's live particles by render type.
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Queue;

public class ParticleEngine {
    private final Map<ParticleRenderType, Queue<Particle>> particles = new IdentityHashMap<>();

    public void add(Particle particle) {
        particles.computeIfAbsent(particle.getRenderType(), type -> new ArrayDeque<>()).add(particle);
    }
}
