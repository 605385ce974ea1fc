/*
 * Reads the drags a level's physics staff handler keeps, by player.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import java.util.Map;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = PhysicsStaffServerHandler.class, remap = false)
public interface IPPhysicsStaffServerHandlerAccessor {
    @Accessor("draggingSessions")
    Map<UUID, ?> ip_getDraggingSessions();
}
