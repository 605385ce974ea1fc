/*
 * Hooks two parts of Sable's Rapier pipeline. When a contraption is added, the shouldCollide check
 * is wrapped so IPElevatorPortals can force it to false, which leaves the contraption without a
 * collider. The pipeline also implements IPRapierPipelineContraptions by looking the contraption
 * up in its activeContraptions map.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.KinematicContraption;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.create_integration.IPElevatorPortals;
import velretix.imm_ptl.core.compat.sable_integration.IPRapierPipelineContraptions;

/**
 * A contraption that {@link IPElevatorPortals} says should have no collider (one on a
 * ship, through a portal) gets no physics collider in the Rapier pipeline. Also tells
 * whether a contraption is active in the pipeline.
 */
@Mixin(value = RapierPhysicsPipeline.class, remap = false)
public class MixinSableRapierPipeline_ElevatorCars implements IPRapierPipelineContraptions {
	
	@Unique
	private static final Logger ip_LOGGER = LogUtils.getLogger();
	
	/**
	 * Read once at class load, so IPElevatorPortals is consulted only when Create is loaded.
	 */
	@Unique
	private static final boolean ip_CREATE = ModList.get().isLoaded("create");
	
	@Shadow
	@Final
	private Object2ObjectMap<KinematicContraption, ?> activeContraptions;
	
	/**
	 * require = 1 makes Mixin fail if this call is not found in add.
	 */
	@WrapOperation(
		method = "add(Ldev/ryanhcode/sable/api/sublevel/KinematicContraption;)V",
		at = @At(
			value = "INVOKE",
			target = "Ldev/ryanhcode/sable/api/sublevel/KinematicContraption;sable$shouldCollide()Z"
		),
		require = 1
	)
	private boolean ip_noColliderThroughPortal(
		KinematicContraption contraption,
		Operation<Boolean> original
	) {
		if (ip_CREATE && IPElevatorPortals.hasNoCollider(contraption)) {
			// The contraption is cast to Entity only to log its id.
			ip_LOGGER.info(
				"[IPElevator] contraption {} on a ship, through a portal: no physics collider",
				((Entity) (Object) contraption).getId()
			);
			return false;
		}
		// Otherwise the contraption's own answer decides.
		return original.call(contraption);
	}
	
	@Override
	public boolean ip_hasContraption(KinematicContraption contraption) {
		// True only while the contraption is a key in activeContraptions.
		return activeContraptions.containsKey(contraption);
	}
}
