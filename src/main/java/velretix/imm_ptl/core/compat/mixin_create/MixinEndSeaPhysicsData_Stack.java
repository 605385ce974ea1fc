/*
 * Post-processes EndSeaPhysicsData.of and replaces a non-null result with null when the level has
 * the matching vertical connecting portal.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import dev.simulated_team.simulated.content.end_sea.EndSeaPhysics;
import dev.simulated_team.simulated.content.end_sea.EndSeaPhysicsData;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.portal.global_portals.VerticalConnectingPortal;

// No sea physics when the level has a vertical connecting portal on the side the sea
// lies towards.
@Mixin(value = EndSeaPhysicsData.class, remap = false)
public abstract class MixinEndSeaPhysicsData_Stack {
	@Inject(method = "of", at = @At("RETURN"), cancellable = true)
	private static void ip_noSeaPastStack(Level level, CallbackInfoReturnable<EndSeaPhysics> cir) {
		var sea = cir.getReturnValue();
		// A negative depth gradient checks the ceil connector; zero or positive checks floor. For
		// example, -0.5 selects ceil.
		if (sea != null && VerticalConnectingPortal.getConnectingPortal(level, sea.depthGradient() < 0
			? VerticalConnectingPortal.ConnectorType.ceil : VerticalConnectingPortal.ConnectorType.floor) != null) {
			cir.setReturnValue(null);
		}
	}
}
