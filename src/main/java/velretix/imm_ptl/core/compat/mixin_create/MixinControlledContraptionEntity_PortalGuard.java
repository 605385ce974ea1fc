/*
 * Marks controlled contraption entities with IPPortalTeleportExempt and IPSeatedCrossingHandled,
 * and answers false from imm_ptl_canTeleportThroughPortal.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

import velretix.imm_ptl.core.api.ImmPtlEntityExtension;
import velretix.imm_ptl.core.compat.IPPortalTeleportExempt;
import velretix.imm_ptl.core.compat.IPSeatedCrossingHandled;

/**
 * Controlled contraption entities never teleport through portals; they are
 * marked portal-teleport-exempt and seated-crossing-handled.
 */
@Mixin(value = ControlledContraptionEntity.class, remap = false)
public class MixinControlledContraptionEntity_PortalGuard
implements IPPortalTeleportExempt, ImmPtlEntityExtension, IPSeatedCrossingHandled {
	/**
	 * The portal argument is ignored, so the answer is the same for every portal.
	 */
	@Override
	public boolean imm_ptl_canTeleportThroughPortal(Entity portal) {
		return false;
	}
}
