/*
 * Brackets each handled block entity in section compilation with IPFlywheelSectionWorld.begin and
 * end. begin returns the prior state, and end restores it, so nested or failing calls leave the
 * state as they found it.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;

import velretix.imm_ptl.core.compat.create_integration.IPFlywheelSectionWorld;

/**
 * Wraps {@code SectionCompiler.handleBlockEntity} in an {@link IPFlywheelSectionWorld} scope,
 * restoring the previous scope state afterwards.
 */
@Mixin(SectionCompiler.class)
public class MixinSectionCompiler_FlywheelSectionWorld {
	@WrapMethod(method = "handleBlockEntity")
	private void ip_flywheelSectionWorld(
		SectionCompiler.Results results,
		BlockEntity blockEntity,
		Operation<Void> original
	) {
		// The try/finally makes end run even when the original handleBlockEntity throws.
		boolean previous = IPFlywheelSectionWorld.begin();
		try {
			original.call(results, blockEntity);
		} finally {
			IPFlywheelSectionWorld.end(previous);
		}
	}
}
