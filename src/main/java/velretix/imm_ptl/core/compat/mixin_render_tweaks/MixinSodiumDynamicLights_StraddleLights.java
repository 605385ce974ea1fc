/*
 * Extends Sodium Dynamic Lights in two ways. ip_forEachSource lets other code visit every
 * registered light source under the mod's read lock. A wrapper around maxDynamicLightLevel drops
 * sources listed in IPDynLightsSuppression.suppressed, or farther away than MAX_RADIUS_SQUARED,
 * before the mod's own per-source computation runs. A dropped source returns the running luminance
 * untouched, so it adds no light to that block.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.IPDynLightsSuppression;
import velretix.imm_ptl.core.compat.IPSodiumDynamicLightsExt;

import toni.sodiumdynamiclights.DynamicLightSource;
import toni.sodiumdynamiclights.SodiumDynamicLights;

@Mixin(value = SodiumDynamicLights.class, remap = false)
public abstract class MixinSodiumDynamicLights_StraddleLights implements IPSodiumDynamicLightsExt {
	@Shadow
	@Final
	private Set<DynamicLightSource> dynamicLightSources;
	
	@Shadow
	@Final
	private ReentrantReadWriteLock lightSourcesLock;
	
	@Shadow
	@Final
	private static double MAX_RADIUS_SQUARED;
	
	@Override
	public void ip_forEachSource(Consumer<DynamicLightSource> action) {
		// The read lock keeps writers from changing the set during iteration. The action must not
		// take the write lock, because a ReentrantReadWriteLock cannot upgrade a held read lock
		// and the thread would block forever.
		lightSourcesLock.readLock().lock();
		try {
			for (DynamicLightSource lightSource : dynamicLightSources) {
				action.accept(lightSource);
			}
		} finally {
			lightSourcesLock.readLock().unlock();
		}
	}
	
	@WrapOperation(
		method = "getDynamicLightLevel(Lnet/minecraft/core/BlockPos;)D",
		at = @At(
			value = "INVOKE",
			target = "Ltoni/sodiumdynamiclights/SodiumDynamicLights;" +
				"maxDynamicLightLevel" +
				"(Lnet/minecraft/core/BlockPos;Ltoni/sodiumdynamiclights/DynamicLightSource;D)D"
		)
	)
	private double ip_skipSuppressed(
		BlockPos pos,
		DynamicLightSource cursor,
		double curLuminance,
		Operation<Double> original
	) {
		// suppressed sources and sources out of range leave the light level unchanged
		Set<Object> suppressed = IPDynLightsSuppression.suppressed;
		// The isEmpty check skips the contains lookup whenever nothing is suppressed.
		if (!suppressed.isEmpty() && suppressed.contains(cursor)) {
			return curLuminance;
		}
		
		// This is the offset from the source to the centre of the block, hence the +0.5. For
		// example, a block at x=10 and a source at x=8.5 give 10 - 8.5 + 0.5 = 2.0.
		double sourceX = pos.getX() - cursor.sdl$getDynamicLightX() + 0.5;
		double sourceY = pos.getY() - cursor.sdl$getDynamicLightY() + 0.5;
		double sourceZ = pos.getZ() - cursor.sdl$getDynamicLightZ() + 0.5;
		
		double relDistSq = sourceX * sourceX + sourceY * sourceY + sourceZ * sourceZ;
		// Comparing squared distances needs no square root. A source exactly at the limit is still
		// handed to the original call.
		if (relDistSq > MAX_RADIUS_SQUARED) {
			return curLuminance;
		}
		
		return original.call(pos, cursor, curLuminance);
	}
}
