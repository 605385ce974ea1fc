/*
 * Sets the motion of items thrown from a tree that a saw cuts. It intercepts the saw's call that
 * sets an item's motion. The original motion is replaced by IPDrillPortals.treeDropMotion, which
 * takes the item's position and the block the saw is breaking.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.kinetics.base.BlockBreakingKineticBlockEntity;
import com.simibubi.create.content.kinetics.saw.SawBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.create_integration.IPDrillPortals;

/**
 * Adjusts the motion of items dropped from a tree cut by a saw, so that drops from a tree
 * reached through a portal are thrown according to {@link IPDrillPortals#treeDropMotion}.
 */
@Mixin(value = SawBlockEntity.class, remap = false)
public abstract class MixinSawBlockEntity_Portals extends BlockBreakingKineticBlockEntity {
	
	/**
	 * This constructor only forwards to the superclass constructor, which takes a type, position
	 * and state.
	 */
	public MixinSawBlockEntity_Portals(
		BlockEntityType<?> type, BlockPos pos, BlockState state
	) {
		super(type, pos, state);
	}
	
	/**
	 * With require = 0, a missing setDeltaMovement call in dropItemFromCutTree does not stop the
	 * mixin from loading, and drops keep the saw's own motion.
	 */
	@WrapOperation(
		method = "dropItemFromCutTree",
		require = 0,
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/entity/item/ItemEntity;" +
				"setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V"
		)
	)
	private void ip_throwFromFarSaw(
		ItemEntity entity, Vec3 motion, Operation<Void> original
	) {
		// breakingPos is inherited from BlockBreakingKineticBlockEntity. The original
		// setDeltaMovement call still runs, with only its motion argument replaced.
		original.call(
			entity,
			IPDrillPortals.treeDropMotion(
				entity.position(), breakingPos, motion
			)
		);
	}
}
