/*
 * When a bound portal track goes, a partner that is this mod's portal track keeps its portal shape
 * and waits for a track again (IPCreatePortalTracks.onPartnerRemoved), instead of Create taking
 * the shape off; a partner whose track is only being moved is left bound.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.trains.track.TrackBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalTracks;

@Mixin(value = TrackBlockEntity.class, remap = false)
public abstract class MixinTrackBlockEntity_PortalPartner {
    @Inject(method = "removeFromPartner", at = @At("HEAD"), cancellable = true)
    private void ip$partnerWaits(ServerLevel partnerLevel, BlockPos partnerPos, CallbackInfo ci) {
        if (IPCreatePortalTracks.onPartnerRemoved(partnerLevel, partnerPos, ((TrackBlockEntity) (Object) this).getBlockPos())) {
            ci.cancel();
        }
    }
}
