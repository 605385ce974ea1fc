/*
 * Reads the observers a Sable sub-level container ticks, for the fused physics step.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;

import java.util.Collection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SubLevelContainer.class, remap = false)
public interface IPSubLevelContainerAccessor {
    /** The live observer list. */
    @Accessor("observers")
    Collection<SubLevelObserver> ip_getObservers();
}
