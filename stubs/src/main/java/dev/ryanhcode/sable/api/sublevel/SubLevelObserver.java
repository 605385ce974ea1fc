// Stand-in for Sable's SubLevelObserver: told when a ship joins or leaves a container. Both
// callbacks and the tick do nothing unless overridden.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

public interface SubLevelObserver {
    default void onSubLevelAdded(SubLevel subLevel) {
    }

    default void onSubLevelRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
    }

    /** Once a tick, after the container's ships ticked. */
    default void tick(SubLevelContainer container) {
    }
}
