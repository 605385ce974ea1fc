/*
 * Reads a physics staff drag: the ship, the anchor on its plot, the goal relative to the player
 * (changed in place) and the held orientation.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = PhysicsStaffServerHandler.DragSession.class, remap = false)
public interface IPPhysicsStaffDragSessionAccessor {
    @Accessor("subLevel")
    ServerSubLevel ip_getSubLevel();

    @Accessor("plotAnchor")
    Vector3d ip_getPlotAnchor();

    @Accessor("playerRelativeGoal")
    Vector3d ip_getPlayerRelativeGoal();

    @Accessor("orientation")
    Quaterniond ip_getOrientation();
}
