/*
 * Wraps each packet sent inside PacketRedirection.withForceRedirect as redirected to that task's
 * dimension; a packet that is already redirected goes as it is.
 */
package velretix.imm_ptl.core.mixin.common.network;

import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.network.PacketRedirection;

@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class MixinServerCommonPacketListenerImpl_Redirect {
    /**
     * Hooks the two-argument send at HEAD, so a packet can be swapped before vanilla handles it.
     */
    @Inject(
        method = "send(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketSendListener;)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void ip_redirect(Packet<?> packet, PacketSendListener listener, CallbackInfo ci) {
        // Null outside a withForceRedirect task on this thread, and then every packet is sent
        // unchanged.
        ResourceKey<Level> dimension = PacketRedirection.getForceRedirectDimension();
        // A packet already carrying a PacketRedirection.Payload is left alone. The wrapper is sent
        // through this same method, so without this test it would be wrapped again on each pass,
        // endlessly.
        if (dimension != null && !(packet instanceof ClientboundCustomPayloadPacket custom
            && custom.payload() instanceof PacketRedirection.Payload)) {
            // The original send is cancelled and the wrapper goes out with the same listener, so
            // the caller's callback still fires, for the wrapper.
            ci.cancel();
            ((ServerCommonPacketListenerImpl) (Object) this).send(PacketRedirection.createRedirectedMessage(dimension, packet), listener);
        }
    }
}
