/*
 * Replaces the local drag session of the client's physics staff handler and reads its beams.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffClientHandler;

import java.util.Map;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = PhysicsStaffClientHandler.class, remap = false)
public interface IPPhysicsStaffClientHandlerAccessor {
    @Accessor("dragSession")
    void ip_setDragSession(PhysicsStaffClientHandler.ClientDragSession session);

    @Accessor("beams")
    Map<UUID, ?> ip_getBeams();
}
