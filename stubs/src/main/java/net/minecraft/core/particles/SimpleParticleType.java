// Stand-in for Minecraft's SimpleParticleType: a particle kind that takes no options.
package net.minecraft.core.particles;

public class SimpleParticleType implements ParticleOptions {
    private final boolean overrideLimiter;

    public SimpleParticleType(boolean overrideLimiter) {
        this.overrideLimiter = overrideLimiter;
    }
}
