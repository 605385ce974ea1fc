/*
 * Reads and writes a particle's level, motion and last position, so a particle can be moved into
 * another client world.
 */
package velretix.imm_ptl.core.mixin.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Particle.class)
public interface IEParticle {
    /**
     * Reads the world the particle currently belongs to.
     */
    @Accessor("level")
    ClientLevel portal_getWorld();

    @Mutable
    @Accessor("level")
    void ip_setWorld(ClientLevel level);

    /**
     * xd, yd and zd are the particle's motion per tick. They are read and written one axis at a
     * time, so a caller rotates or shifts the vector component by component.
     */
    @Accessor("xd")
    double ip_getXd();

    @Accessor("yd")
    double ip_getYd();

    @Accessor("zd")
    double ip_getZd();

    @Accessor("xd")
    void ip_setXd(double value);

    @Accessor("yd")
    void ip_setYd(double value);

    @Accessor("zd")
    void ip_setZd(double value);

    /**
     * xo, yo and zo are the position one tick ago, which rendering interpolates from. If a
     * particle is moved without also setting these, it is drawn partway between its old and new
     * places.
     */
    @Accessor("xo")
    double ip_getXo();

    @Accessor("yo")
    double ip_getYo();

    @Accessor("zo")
    double ip_getZo();

    @Accessor("xo")
    void ip_setXo(double value);

    @Accessor("yo")
    void ip_setYo(double value);

    @Accessor("zo")
    void ip_setZo(double value);
}
