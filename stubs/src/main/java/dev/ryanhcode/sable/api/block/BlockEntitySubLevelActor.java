// Stand-in for Sable's BlockEntitySubLevelActor: a block entity of a ship that acts on the ship's
// body each physics tick and may tie it to other ships.
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.sublevel.SubLevel;

import org.jetbrains.annotations.Nullable;

public interface BlockEntitySubLevelActor {
    /** The ships this one is tied to through this block, or null for none. */
    @Nullable
    Iterable<SubLevel> sable$getConnectionDependencies();
}
