/*
 * Gives Sable's Rapier collider bakery the level it bakes for, so the ipa_rapier pipeline can bind
 * it (IPRapierColliderBakeryLevel).
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.physics.impl.rapier.collider.RapierVoxelColliderBakery;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import velretix.imm_ptl.core.compat.sable_physics.IPRapierColliderBakeryLevel;

@Mixin(value = RapierVoxelColliderBakery.class, remap = false)
public class MixinSableColliderBakery_Level implements IPRapierColliderBakeryLevel {
	@Unique
	private ServerLevel ip_level;

	@Override
	public void ip_bindLevel(ServerLevel level) {
		ip_level = level;
	}
}
