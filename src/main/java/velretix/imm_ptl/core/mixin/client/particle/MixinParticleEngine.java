/*
 * Gives the particle engine's live queues to the core (IEParticleManager).
 */
package velretix.imm_ptl.core.mixin.client.particle;

import java.util.Map;
import java.util.Queue;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import velretix.imm_ptl.core.ducks.IEParticleManager;

@Mixin(ParticleEngine.class)
public abstract class MixinParticleEngine implements IEParticleManager {
    /**
     * The engine's particles, grouped by render type with one queue for each type.
     */
    @Shadow
    @Final
    private Map<ParticleRenderType, Queue<Particle>> particles;

    /**
     * Returns the live map itself rather than a copy. Adding to or removing from a queue through
     * it changes what the engine ticks and draws.
     */
    @Override
    public Map<ParticleRenderType, Queue<Particle>> ip_getParticles() {
        return particles;
    }
}
