/*
 * Checks that one client tick moves a particle past a straddling ship's aperture into the nether,
 * at the place the portal maps it to. A particle still in front of the aperture must stay in the
 * overworld.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.mixin.client.particle.IEParticle;

/**
 * With Sable the client moves particles that crossed a straddling ship's aperture into the
 * destination world, each client tick, at the place the portal maps them to.
 */
@Tag("sable")
class IPStraddleParticlesSableTest {
    @Test
    void aParticlePastTheApertureMovesToTheDestinationWorld() {
        TestShips.clientShipInSession(100_092);
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        ClientLevel nether = ClientWorldLoader.getWorld(Level.NETHER);
        // The two particles differ only in z, -1 and 1. Only the one at z = 1 is expected to cross
        // the aperture of the session TestShips sets up.
        Particle before = new Particle(level, 2, 82, -1) {
        };
        Particle past = new Particle(level, 2, 82, 1) {
        };
        minecraft.particleEngine.add(before);
        minecraft.particleEngine.add(past);

        minecraft.tick();

        assertSame(level, ((IEParticle) before).portal_getWorld());
        assertSame(nether, ((IEParticle) past).portal_getWorld());
        // A particle's position is the bottom centre of its box, so that point is what gets
        // compared. (2, 82, 1) must land on (200, 82, 1) in the nether.
        AABB box = past.getBoundingBox();
        assertEquals(0, new Vec3(box.getCenter().x, box.minY, box.getCenter().z).distanceTo(new Vec3(200, 82, 1)), 1e-6);
    }
}
