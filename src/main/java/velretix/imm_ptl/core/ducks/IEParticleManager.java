/*
 * The live particle queues of the client's particle engine (MixinParticleEngine).
 */
package velretix.imm_ptl.core.ducks;

import java.util.Map;
import java.util.Queue;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;

public interface IEParticleManager {
    Map<ParticleRenderType, Queue<Particle>> ip_getParticles();
}
