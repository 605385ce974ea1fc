/*
 * Wraps handle on both rope packet classes, so that the original handling of each runs inside
 * IPRopePacketLevel.run instead of being called directly.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import foundry.veil.api.network.handler.ClientPacketContext;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Runs the rope packets' handling through IPRopePacketLevel.
 */
@Mixin(targets = {
    "dev.simulated_team.simulated.network.packets.rope.ClientboundRopeDataPacket",
    "dev.simulated_team.simulated.network.packets.rope.ClientboundRopeStoppedPacket"
}, remap = false)
public class MixinRopePackets_PlayerLevel {

    @WrapMethod(method = "handle")
    private void ip_handleInPacketLevel(ClientPacketContext context, Operation<Void> original) {
        // The context is captured by the lambda, and run decides when the original handling
        // executes.
        velretix.imm_ptl.core.compat.sable_integration.IPRopePacketLevel.run(() -> original.call(context));
    }
}
