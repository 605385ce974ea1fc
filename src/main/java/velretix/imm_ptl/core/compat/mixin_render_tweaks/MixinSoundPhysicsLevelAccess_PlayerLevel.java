/*
 * Wraps the read of Minecraft.level inside Sound Physics' getClientLevelProxy.
 * IPSoundThreadLevel.forSounds receives the client, the level that would have been read and the
 * mod name, and its result becomes the level Sound Physics uses. With require = 0 the mixin still
 * applies when the method or field read is absent.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.IPSoundThreadLevel;

// the level that Sound Physics reads is chosen by IPSoundThreadLevel
@Mixin(targets = "com.sonicether.soundphysics.utils.LevelAccessUtils", remap = false)
public class MixinSoundPhysicsLevelAccess_PlayerLevel {
	@WrapOperation(
		method = "getClientLevelProxy",
		at = @At(
			value = "FIELD",
			target = "Lnet/minecraft/client/Minecraft;level:Lnet/minecraft/client/multiplayer/ClientLevel;"
		),
		require = 0
	)
	private static ClientLevel ip_playerLevel(Minecraft minecraft, Operation<ClientLevel> original) {
		// original.call performs the real field read, so forSounds always gets the current
		// Minecraft.level alongside the client.
		return IPSoundThreadLevel.forSounds(
			minecraft, original.call(minecraft), "Sound Physics Remastered"
		);
	}
}
