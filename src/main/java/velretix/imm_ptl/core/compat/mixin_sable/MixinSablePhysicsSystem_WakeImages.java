/*
 * Calls IPStraddle.wakeImagesAt with the system's level and the same block coordinates at the head
 * of wakeUpObjectsAt, before Sable wakes its own objects. With require = 0, a missing target
 * leaves the hook unapplied instead of failing.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_straddle.IPStraddle;

/**
 * When Sable wakes the physics objects at a position, also wake the straddle images
 * there.
 */
@Mixin(value = SubLevelPhysicsSystem.class, remap = false)
public abstract class MixinSablePhysicsSystem_WakeImages {
	
	/**
	 * The level this physics system belongs to, passed on so that images are woken in the right
	 * level.
	 */
	@Shadow
	@Final
	private ServerLevel level;
	
	@Inject(method = "wakeUpObjectsAt", at = @At("HEAD"), require = 0)
	private void ip_wakeImages(int x, int y, int z, CallbackInfo ci) {
		IPStraddle.wakeImagesAt(level, x, y, z);
	}
}
