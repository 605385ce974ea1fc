// Stand-in for Minecraft's ParticleRenderType: how a group of particles is drawn (nothing here).
package net.minecraft.client.particle;

public interface ParticleRenderType {
    ParticleRenderType PARTICLE_SHEET_OPAQUE = new ParticleRenderType() {
    };
}
