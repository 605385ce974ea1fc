/*
 * A per-player flag gates vanilla's position request. Each ip_ method sets the flag around one
 * vanilla riding call, and the wrapped teleport inside that call checks it. The request is dropped
 * only while one of those two methods is running.
 */
package velretix.imm_ptl.core.mixin.common.entity;

import com.llamalad7.mixinextras.injector.WrapWithCondition;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.ducks.IEServerPlayerEntity;

/** Mounting and dismounting a player without the position request vanilla sends with it. */
@Mixin(ServerPlayer.class)
public abstract class MixinServerPlayer_RidingRequests implements IEServerPlayerEntity {
    /**
     * A field on each player, so one player's mount change never silences another player's
     * request.
     */
    @Unique
    private boolean ip_noTeleportRequest;

    @Override
    public void ip_stopRidingWithoutTeleportRequest() {
        ip_noTeleportRequest = true;
        // finally clears the flag even if stopRiding throws. If it stayed set, every later mount
        // or dismount of this player would silently skip its request.
        try {
            ((ServerPlayer) (Object) this).stopRiding();
        } finally {
            ip_noTeleportRequest = false;
        }
    }

    @Override
    public void ip_startRidingWithoutTeleportRequest(Entity vehicle) {
        ip_noTeleportRequest = true;
        try {
            ((ServerPlayer) (Object) this).startRiding(vehicle, true);
        } finally {
            ip_noTeleportRequest = false;
        }
    }

    @WrapWithCondition(
        method = {"stopRiding", "startRiding"},
        at = @At(value = "INVOKE", target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;teleport(DDDFF)V")
    )
    private boolean ip_sendsTeleportRequest(ServerGamePacketListenerImpl connection, double x, double y, double z,
                                            float yRot, float xRot) {
        // Returning false skips only the teleport call, and the rest of stopRiding or startRiding
        // runs as usual. Outside the two methods above the flag is false, so the request is sent.
        return !ip_noTeleportRequest;
    }
}
