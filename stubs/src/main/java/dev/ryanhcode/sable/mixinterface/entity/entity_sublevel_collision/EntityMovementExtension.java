// Stand-in for Sable's EntityMovementExtension: the ship an entity moves with (its tracking
// sub-level), which Sable keeps on every entity.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

import dev.ryanhcode.sable.sublevel.SubLevel;

import org.jetbrains.annotations.Nullable;

public interface EntityMovementExtension {
    @Nullable
    SubLevel sable$getTrackingSubLevel();

    void sable$setTrackingSubLevel(@Nullable SubLevel subLevel);
}
