/*
 * Fills in the player dimension on server-to-client position packets at send time, taking it from
 * the level the receiving player is in. A packet wrapped in a PacketRedirection payload is
 * unwrapped first so the inner position packet is stamped too. A dimension that is already set is
 * left alone, and any exception is caught and logged so the send itself continues.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.mojang.logging.LogUtils;

import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.ducks.IEPlayerPositionLookS2CPacket;
import velretix.imm_ptl.core.network.PacketRedirection;

// Stamps outgoing ClientboundPlayerPositionPacket with the recipient's current dimension
// when it has none yet, at the point the packet is sent.
@Mixin(ServerCommonPacketListenerImpl.class)
public class MixinSableSeatPositionDimStamp {
    @Unique
    private static final Logger ip_LOGGER = LogUtils.getLogger();
    
    @Inject(
        method = "send(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketSendListener;)V",
        at = @At("HEAD"),
        require = 0
    )
    private void ip_stampPlayerDimension(Packet<?> packet, PacketSendListener packetSentListener, CallbackInfo ci) {
        try {
            // unwrap redirected packets so a wrapped position packet is stamped too
            Packet<?> targetPacket = (packet instanceof ClientboundCustomPayloadPacket custom
                && custom.payload() instanceof PacketRedirection.Payload redirectionPayload)
                ? redirectionPayload.packet()
                : packet;
            // The cast to the duck interface depends on the position packet class implementing
            // IEPlayerPositionLookS2CPacket.
            if (targetPacket instanceof ClientboundPlayerPositionPacket positionPacket) {
                IEPlayerPositionLookS2CPacket ie = (IEPlayerPositionLookS2CPacket) positionPacket;
                // Only ServerGamePacketListenerImpl has a player; other listeners sharing this
                // base class are skipped, and their packets go out unstamped.
                if (ie.ip_getPlayerDimension() == null
                    && (Object) this instanceof ServerGamePacketListenerImpl self
                ) {
                    ie.ip_setPlayerDimension(self.player.level().dimension());
                }
            }
        }
        catch (Throwable t) {
            // Only the throwable's string form is logged, with no stack trace.
            ip_LOGGER.warn("[IPPosPacketStamp] failed: {}", String.valueOf(t));
        }
    }
    
}
