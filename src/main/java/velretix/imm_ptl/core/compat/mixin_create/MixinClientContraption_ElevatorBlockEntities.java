/*
 * Post-processes the BitSet returned by getAndAdjustShouldRenderBlockEntities for contraptions
 * that are not train carriages, handing it with the rendered block-entity view to
 * IPCreateCarriageCrossingClient and returning the filtered result.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.render.ClientContraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import java.util.BitSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageCrossingClient;

// hides block entities of non-carriage contraptions that are beyond a portal plane
@Mixin(value = ClientContraption.class, remap = false)
public class MixinClientContraption_ElevatorBlockEntities {

	/**
	 * One scratch BitSet per ClientContraption, reused across calls and given to the filter so it
	 * need not allocate on each call.
	 */
	@Unique
	private final BitSet ip_scratch = new BitSet();

	@Inject(method = "getAndAdjustShouldRenderBlockEntities", at = @At("RETURN"), cancellable = true)
	private void ip_hideBeyondElevatorPlane(
		CallbackInfoReturnable<BitSet> cir
	) {
		ClientContraption self = (ClientContraption) (Object) this;
		AbstractContraptionEntity entity = ((IPClientContraptionAccessor) self).ip_getContraption().entity;
		// carriages are skipped here
		if (entity == null || entity instanceof CarriageContraptionEntity) {
			return;
		}
		BitSet adjusted = IPCreateCarriageCrossingClient.withoutBeyondPlane(
			cir.getReturnValue(), self.renderedBlockEntityView, entity, ip_scratch
		);
		// The return value is replaced only when the filter hands back a different BitSet object.
		if (adjusted != cir.getReturnValue()) {
			cir.setReturnValue(adjusted);
		}
	}
}
