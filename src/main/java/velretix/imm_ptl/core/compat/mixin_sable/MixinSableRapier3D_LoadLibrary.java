/*
 * Whenever Sable loads its Rapier library, IPPhysicsBackend.loadInPlaceOfSable runs first, and
 * Sable's loading is cancelled when that call returns true.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.physics.impl.rapier.Rapier3D;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_physics.IPPhysicsBackend;

/**
 * Lets {@link IPPhysicsBackend} load our own Rapier library in place of Sable's;
 * Sable's {@link Rapier3D#loadLibrary()} is skipped when it does.
 */
@Mixin(value = Rapier3D.class, remap = false)
public class MixinSableRapier3D_LoadLibrary {
	
	/**
	 * Static, matching loadLibrary, so no instance is involved.
	 */
	@Inject(method = "loadLibrary", at = @At("HEAD"), cancellable = true)
	private static void ip_loadOurs(CallbackInfo ci) {
		if (IPPhysicsBackend.loadInPlaceOfSable()) {
			ci.cancel();
		}
	}
}
