/*
 * Wraps the start-tracking packet handler on both ends. At HEAD the plot slot at the packet's
 * chunk coordinates is released through IPStraddleHandoffLatch. At TAIL the newly tracked
 * sub-level ID is passed to IPStraddleHandoffLatch.onTracked. So the release always runs before
 * the original handler body, and the link always runs after it.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.network.packets.tcp.ClientboundStartTrackingSubLevelPacket;

import foundry.veil.api.network.handler.PacketContext;

import java.util.UUID;

import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleHandoffLatch;

// Releases the held plot slot before the packet is handled and links the held copy
// after it. Priority 900 runs this before mixins of default priority.
@Mixin(value = ClientboundStartTrackingSubLevelPacket.class, remap = false, priority = 900)
public abstract class MixinSableStartTracking_HandoffLatch {
    
    @Shadow
    public abstract long plotCoordinate();
    
    @Shadow
    public abstract UUID subLevelID();
    
    @Inject(method = "handle", at = @At("HEAD"), require = 0)
    private void ip_releaseHeldSlot(PacketContext context, CallbackInfo ci) {
        // Without a level there is nothing to release; the TAIL half makes the same check.
        if (context.level() == null) {
            return;
        }
        // The plot coordinate is a packed chunk position; ChunkPos.getX and getZ split it into the
        // chunk x and z that are passed on with the sub-level ID.
        long plotCoord = plotCoordinate();
        IPStraddleHandoffLatch.releaseSlot(
            context.level(),
            ChunkPos.getX(plotCoord), ChunkPos.getZ(plotCoord),
            subLevelID());
    }
    
    @Inject(method = "handle", at = @At("TAIL"), require = 0)
    private void ip_linkHeldCopy(PacketContext context, CallbackInfo ci) {
        if (context.level() == null) {
            return;
        }
        IPStraddleHandoffLatch.onTracked(context.level(), subLevelID());
    }
    
}
