/*
 * Injects at the start of throwDisassemblyExceptions to reject a ship's disassembly whenever the
 * elevator portals give a reason. require = 1 makes loading fail if the method cannot be found.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.AssemblyException;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlockEntity;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fails disassembly of a ship with the reason the elevator portals give, if any.
 */
@Mixin(value = PhysicsAssemblerBlockEntity.class, remap = false)
public class MixinPhysicsAssembler_ElevatorThroughPortal {

    @Inject(
        method = "throwDisassemblyExceptions",
        at = @At("HEAD"),
        require = 1
    )
    private void ip_notWithACarThroughAPortal(
        ServerSubLevel ship, CallbackInfo ci
    ) throws AssemblyException {
        // On a level that is not a ServerLevel the portal check is skipped, and only the original
        // checks apply.
        if (ship.getLevel() instanceof ServerLevel level) {
            // The predicate tells whyNotMoved which positions belong to this ship. A position
            // counts when shipAt returns this ship's id there; equals is called on the ship's id,
            // so a null result never matches.
            var why = velretix.imm_ptl.core.compat.create_integration.IPElevatorPortals.whyNotMoved(
                level,
                pos -> ship.getUniqueId().equals(velretix.imm_ptl.core.compat.create_integration.IPElevatorFrames.shipAt(level, pos))
            );
            // A null reason means nothing blocks. Otherwise the exception leaves the method before
            // any of its original checks run.
            if (why != null) {
                throw new AssemblyException(why);
            }
        }
    }
}
