// Stand-in for Minecraft's Particle: a client particle with its level, position, last position
// and motion. Sable's mixin makes it follow a ship (ParticleExtension); the stand-in keeps that ship.
package net.minecraft.client.particle;

import dev.ryanhcode.sable.mixinterface.particle.ParticleExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class Particle implements ParticleExtension {
    protected final ClientLevel level;
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    private float bbWidth = 0.2F;
    private float bbHeight = 0.2F;
    @Nullable
    private SubLevel trackingSubLevel;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
    }

    /**
     * Only coordinates are stored here, whereas Minecraft's setPos also moves the bounding box.
     */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * This stub always returns the opaque sheet type, whereas in Minecraft this method is abstract
     * and each particle picks its own.
     */
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
    }

    public AABB getBoundingBox() {
        return new AABB(x - bbWidth / 2, y, z - bbWidth / 2, x + bbWidth / 2, y + bbHeight, z + bbWidth / 2);
    }

    @Override
    @Nullable
    public SubLevel sable$getTrackingSubLevel() {
        return trackingSubLevel;
    }

    @Override
    public void sable$setTrackingSubLevel(@Nullable SubLevel subLevel, Vec3 position) {
        trackingSubLevel = subLevel;
    }
}
