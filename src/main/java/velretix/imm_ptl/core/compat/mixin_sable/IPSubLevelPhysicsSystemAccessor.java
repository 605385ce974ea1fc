/*
 * Lets the fused physics step run a Sable physics system's per-substep work itself: its current
 * substep, its pose update and its queue of objects to wake.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.api.physics.object.ArbitraryPhysicsObject;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.Collection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = SubLevelPhysicsSystem.class, remap = false)
public interface IPSubLevelPhysicsSystemAccessor {
    @Accessor("currentSubstep")
    void ip_setCurrentSubstep(int substep);

    @Invoker("updateAllPoses")
    void ip_updateAllPoses(ServerSubLevelContainer container);

    /** The live queue; the caller wakes each object, then clears it. */
    @Accessor("queuedWakeUps")
    Collection<ArbitraryPhysicsObject> ip_getQueuedWakeUps();
}
