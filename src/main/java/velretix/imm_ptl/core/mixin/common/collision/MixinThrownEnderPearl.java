/*
 * Replaces the dimension change made when a thrown ender pearl hits with the mod's general entity
 * teleport, for server players whose target level differs from their current one. The teleport
 * goes to the transition's position and level. Same-level transitions and owners that are not
 * server players go through the wrapped original changeDimension.
 */
package velretix.imm_ptl.core.mixin.common.collision;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.level.portal.DimensionTransition;
import net.neoforged.neoforge.common.CommonHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;
import velretix.q_misc_util.Helper;

/**
 * Implement cross-dimensional thrown ender pearl teleportation by using the seamless teleportation
 */
@Mixin(ThrownEnderpearl.class)
public class MixinThrownEnderPearl {
    
    @WrapOperation(
        method = "onHit",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;changeDimension(Lnet/minecraft/world/level/portal/DimensionTransition;)Lnet/minecraft/world/entity/Entity;"
        )
    )
    private Entity ip_teleportOwnerSeamlessly(Entity instance, DimensionTransition arg, Operation<Entity> original) {
        if (instance instanceof ServerPlayer player && arg.newLevel() != player.level()) {
            // NeoForge's travel-to-dimension hook can veto the move; in that case the wrapped call
            // yields null instead of an entity, and no teleport happens.
            if (!CommonHooks.onTravelToDimension(player, arg.newLevel().dimension())) {
                return null;
            }
            
            Helper.log("Doing cross-dimensional ender pearl teleportation");
            
            // Only the destination position and level are taken from the transition; its other
            // fields are not used on this path.
            return ServerTeleportationManager.teleportEntityGeneral(player, arg.pos(), arg.newLevel());
        }
        else {
            // Vanilla behaviour is kept for non-players and for pearls landing in the player's
            // current level.
            return original.call(instance, arg);
        }
    }
}
