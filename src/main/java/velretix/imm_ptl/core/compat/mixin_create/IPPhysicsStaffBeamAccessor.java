/*
 * Reads and moves the end points of a physics staff beam.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffClientHandler;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor on the staff handler's nested Beam class; names are not remapped.
 */
@Mixin(value = PhysicsStaffClientHandler.Beam.class, remap = false)
public interface IPPhysicsStaffBeamAccessor {
    /**
     * Vec3 is immutable, so moving a point means setting a new Vec3 through the matching setter.
     */
    @Accessor("end")
    Vec3 ip_getEnd();

    @Accessor("end")
    void ip_setEnd(Vec3 end);

    /**
     * previousEnd is kept apart from end and must be set on its own.
     */
    @Accessor("previousEnd")
    Vec3 ip_getPreviousEnd();

    @Accessor("previousEnd")
    void ip_setPreviousEnd(Vec3 end);

    /**
     * serverEnd is a third, separate point.
     */
    @Accessor("serverEnd")
    Vec3 ip_getServerEnd();

    @Accessor("serverEnd")
    void ip_setServerEnd(Vec3 end);
}
