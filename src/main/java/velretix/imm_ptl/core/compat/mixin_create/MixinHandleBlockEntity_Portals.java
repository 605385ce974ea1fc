/*
 * Wraps the player lookup in HandleBlockEntity.checkPlayers. On a server level,
 * IPHandlePortals.holdingPlayer replaces the result, given the ship that IPStraddleCut.shipAt
 * finds at the handle's position, the UUID and the original player. Any other level keeps the
 * original.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.sable_integration.IPHandlePortals;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleCut;

// On the server, the player holding a handle is resolved through IPHandlePortals, using
// the ship at the handle's position.
@Mixin(targets = "dev.simulated_team.simulated.content.blocks.handle.HandleBlockEntity", remap = false)
public class MixinHandleBlockEntity_Portals {
    /**
     * require 0 lets loading proceed if checkPlayers or the call is not found.
     */
    @WrapOperation(
        method = "checkPlayers",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getPlayerByUUID(Ljava/util/UUID;)Lnet/minecraft/world/entity/player/Player;"),
        require = 0
    )
    private Player ip_holdingPlayer(Level level, UUID player, Operation<Player> original) {
        // The original lookup always runs first, and its result is passed on as the default
        // candidate.
        Player own = original.call(level, player);
        if (level instanceof ServerLevel serverLevel) {
            return IPHandlePortals.holdingPlayer(serverLevel, IPStraddleCut.shipAt(level, ((BlockEntity) (Object) this).getBlockPos()), player, own);
        }
        return own;
    }
}
