// Stand-in for Sable's ClipContextExtension: what Sable's mixin adds to ClipContext, a filter of
// the ships a ray passes through.
package dev.ryanhcode.sable.mixinterface.clip_overwrite;

import java.util.function.Predicate;

import dev.ryanhcode.sable.sublevel.SubLevel;

public interface ClipContextExtension {
    void sable$setSubLevelIgnoring(Predicate<SubLevel> ignoring);

    /** Passes through the one ship. */
    void sable$setIgnoredSubLevel(SubLevel ignored);
}
