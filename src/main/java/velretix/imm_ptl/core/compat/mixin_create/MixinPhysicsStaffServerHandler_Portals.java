/*
 * Tells IPPhysicsStaffPortals when a physics staff drag ends, so the grab recorded for it across
 * portals goes with it.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import java.util.Map;
import java.util.UUID;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_integration.IPPhysicsStaffPortals;

@Mixin(value = PhysicsStaffServerHandler.class, remap = false)
public class MixinPhysicsStaffServerHandler_Portals {
    @Shadow
    @Final
    private Map<UUID, PhysicsStaffServerHandler.DragSession> draggingSessions;

    /** Before the session goes: the ship it dragged is still known. */
    @Inject(method = "stopDragging", at = @At("HEAD"))
    private void ip_onDragRemoved(UUID player, CallbackInfo ci) {
        if (draggingSessions.get(player) instanceof IPPhysicsStaffDragSessionAccessor drag) {
            IPPhysicsStaffPortals.onDragRemoved(player, drag.ip_getSubLevel().getUniqueId());
        }
    }
}
