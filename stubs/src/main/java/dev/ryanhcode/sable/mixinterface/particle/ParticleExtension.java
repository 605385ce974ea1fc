// Stand-in for Sable's ParticleExtension: what Sable adds to particles, the ship a particle moves with.
package dev.ryanhcode.sable.mixinterface.particle;

import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public interface ParticleExtension {
    @Nullable
    SubLevel sable$getTrackingSubLevel();

    /** Tracks the ship (or none) from the given position on. */
    void sable$setTrackingSubLevel(@Nullable SubLevel subLevel, Vec3 position);
}
