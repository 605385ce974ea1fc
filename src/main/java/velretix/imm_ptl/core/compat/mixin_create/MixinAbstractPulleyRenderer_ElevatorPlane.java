/*
 * Hands each vanilla (non-Flywheel) pulley part drawn at an elevator pulley to
 * IPElevatorPortalsClient.vanillaPartAt, which skips or cuts a part reaching below the shaft's
 * portal plane; a part it does not handle is drawn as usual.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.contraptions.elevator.ElevatorPulleyBlockEntity;
import com.simibubi.create.content.contraptions.pulley.AbstractPulleyRenderer;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPElevatorPortalsClient;

@Mixin(value = AbstractPulleyRenderer.class, remap = false)
public class MixinAbstractPulleyRenderer_ElevatorPlane {
	@Inject(method = "renderAt", at = @At("HEAD"), cancellable = true)
	private static void ip$partAtPlane(LevelAccessor world, SuperByteBuffer partial, float offset, BlockPos pulleyPos,
	                                   PoseStack ms, VertexConsumer buffer, CallbackInfo ci) {
		if (world.getBlockEntity(pulleyPos) instanceof ElevatorPulleyBlockEntity pulley
			&& IPElevatorPortalsClient.vanillaPartAt(pulley, world, partial, offset, pulleyPos, ms, buffer)) {
			ci.cancel();
		}
	}
}
