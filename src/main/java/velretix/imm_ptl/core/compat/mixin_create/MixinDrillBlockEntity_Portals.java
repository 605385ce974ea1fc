/*
 * Wraps the drill's optimiseCobbleGen call inside onBlockBroken so it reports false whenever
 * IPDrillPortals.isBreakingFar() is true; in every other case the original call decides.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.kinetics.drill.DrillBlockEntity;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.create_integration.IPDrillPortals;

@Mixin(value = DrillBlockEntity.class, remap = false)
public abstract class MixinDrillBlockEntity_Portals {
	/**
	 * The && short-circuits, so while breaking far the original optimiseCobbleGen is never
	 * invoked. require = 0 keeps loading working if the call site is not found.
	 */
	@WrapOperation(
		method = "onBlockBroken",
		require = 0,
		at = @At(
			value = "INVOKE",
			target = "Lcom/simibubi/create/content/kinetics/drill/DrillBlockEntity;" +
				"optimiseCobbleGen(Lnet/minecraft/world/level/block/state/BlockState;)Z"
		)
	)
	private boolean ip_noCobbleGenPastPlane(
		DrillBlockEntity self, BlockState state, Operation<Boolean> original
	) {
		// no cobble-gen optimisation while breaking a block through a portal
		return !IPDrillPortals.isBreakingFar() && original.call(self, state);
	}
}
