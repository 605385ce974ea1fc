/*
 * Each call of computeMaxExtensionToTerrain first clears the per-instance ip_farHits list. It then
 * routes its Level.clip through IPWheelPortals.clip, which receives the original clip as a
 * function and the list to record far hits into. Later, sable$physicsTick reads ground blocks
 * through the same list: a position matching a recorded far hit is read from that hit's level and
 * position instead. The list is the only state the two methods share, so ground reads follow the
 * hits of the most recent cast on this wheel mount.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.offroad.content.blocks.wheel_mount.WheelMountBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPWheelPortals;

/**
 * Lets a wheel mount find ground through portals: both the terrain cast
 * ({@code computeMaxExtensionToTerrain}) and the ground block read ({@code sable$physicsTick}).
 */
@Mixin(value = WheelMountBlockEntity.class, remap = false)
public abstract class MixinWheelMountBlockEntity_Portals {
	
	/** Far hits recorded by the latest terrain cast. */
	@Unique
	private final List<IPWheelPortals.FarHit> ip_farHits = new ArrayList<>(3);
	
	/** Each terrain cast starts without far hits from the previous one. */
	@Inject(method = "computeMaxExtensionToTerrain", at = @At("HEAD"), require = 0)
	private void ip_forgetFarHits(CallbackInfoReturnable<?> cir) {
		// Without clearing, the list would keep hits from earlier casts, and stale hits could
		// redirect later ground reads.
		ip_farHits.clear();
	}
	
	/**
	 * Lets the terrain clip continue through portals, recording far hits.
	 */
	@WrapOperation(
		method = "computeMaxExtensionToTerrain",
		require = 0,
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/level/Level;clip(Lnet/minecraft/world/level/ClipContext;)Lnet/minecraft/world/phys/BlockHitResult;"
		)
	)
	private BlockHitResult ip_groundPastPortals(
		Level level,
		ClipContext context,
		Operation<BlockHitResult> original
	) {
		// this is cast through Object because, to Java, the mixin class is not a BlockEntity. The
		// lambda lets IPWheelPortals run the original clip with whatever context it chooses.
		return IPWheelPortals.clip(
			level, (BlockEntity) (Object) this, context,
			(ClipContext ctx) -> original.call(level, ctx),
			ip_farHits
		);
	}
	
	/**
	 * Reads the ground block from the far world when the position matches a recorded far hit.
	 */
	@WrapOperation(
		method = "sable$physicsTick",
		require = 0,
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/level/Level;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"
		)
	)
	private BlockState ip_groundBlockPastPortals(
		Level level,
		BlockPos pos,
		Operation<BlockState> original
	) {
		// The empty check skips the lookup when the last cast recorded no far hits.
		IPWheelPortals.FarHit far = ip_farHits.isEmpty()
			? null : IPWheelPortals.farHitAt(ip_farHits, pos);
		// The original getBlockState call is still used, only with the far level and far position
		// substituted.
		return far != null
			? original.call(far.level(), far.pos())
			: original.call(level, pos);
	}
}
