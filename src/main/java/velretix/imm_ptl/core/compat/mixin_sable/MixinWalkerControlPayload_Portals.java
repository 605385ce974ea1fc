/*
 * Adjusts walker control handling so that a pilot can steer through a portal. In block, the
 * player's level, the controls' block position and the player position used for the distance check
 * each pass through IPWalkerPilot, which receives the original value and decides what to return.
 * In drive, the player's yaw passes through IPWalkerPilot.pilotYaw.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.letitwalk.network.WalkerControlPayload;
import dev.ryanhcode.sable.ActiveSableCompanion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.sable_integration.IPWalkerPilot;

// Pilot controls through portals: the controls' level, position, the pilot's distance
// and the pilot's yaw are each resolved by IPWalkerPilot.
@Mixin(value = WalkerControlPayload.class, remap = false)
public class MixinWalkerControlPayload_Portals {
    @WrapOperation(
        method = "block",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;level()Lnet/minecraft/world/level/Level;"),
        require = 0
    )
    private static Level ip_controlsLevel(
        ServerPlayer instance, Operation<Level> original, @Local(argsOnly = true) WalkerControlPayload msg
    ) {
        // Only the player.level() call inside block is replaced; the payload is read through
        // @Local so the controls position can inform which level is returned.
        return IPWalkerPilot.packetLevel(instance, msg.controls(), original.call(instance));
    }
    
    @WrapOperation(
        method = "block",
        at = @At(value = "FIELD", target = "Ldev/letitwalk/network/WalkerControlPayload;controls:Lnet/minecraft/core/BlockPos;", opcode = Opcodes.GETFIELD),
        require = 0
    )
    private static BlockPos ip_controlsPos(
        WalkerControlPayload instance, Operation<BlockPos> original, @Local(argsOnly = true) ServerPlayer player
    ) {
        // Every read of the controls field inside block goes through packetPos, which also
        // receives the player.
        return IPWalkerPilot.packetPos(player, original.call(instance));
    }
    
    @WrapOperation(
        method = "block",
        at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/ActiveSableCompanion;distanceSquaredWithSubLevels(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/Position;Lnet/minecraft/core/Position;)D"),
        require = 0
    )
    private static double ip_pilotDistance(
        ActiveSableCompanion instance, Level level, Position a, Position b,
        Operation<Double> original, @Local(argsOnly = true) ServerPlayer player,
        @Local(argsOnly = true) WalkerControlPayload msg
    ) {
        // Only the first position is replaced by IPWalkerPilot.playerPosition; the level and the
        // second position pass through unchanged, so the squared distance is measured from the
        // adjusted player position.
        return original.call(instance, level, IPWalkerPilot.playerPosition(player, msg.controls(), a), b);
    }
    
    @WrapOperation(
        method = "drive",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;getYRot()F"),
        require = 0
    )
    private static float ip_pilotYaw(ServerPlayer instance, Operation<Float> original) {
        // Every getYRot call in drive is wrapped; pilotYaw receives the player and the real yaw
        // and returns the yaw that is used.
        return IPWalkerPilot.pilotYaw(instance, original.call(instance));
    }
}
