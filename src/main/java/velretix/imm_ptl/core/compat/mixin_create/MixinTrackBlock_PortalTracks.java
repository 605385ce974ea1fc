/*
 * Joins IPCreatePortalTracks to Create's tracks: a straight track's tick first lets it become a
 * portal track bound to the track beyond the portal (the reshaped track ticks again when it is
 * set), and a portal track of this mod whose portal block is gone is unlinked and runs straight
 * again.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.trains.track.TrackBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalTracks;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

@Mixin(value = TrackBlock.class, remap = false)
public abstract class MixinTrackBlock_PortalTracks {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void ip$connectToPortal(BlockState state, ServerLevel level, BlockPos pos, RandomSource random, CallbackInfo ci) {
        if (IPCreatePortalTracks.connect(level, pos, state)) {
            ci.cancel();
        }
    }

    @Inject(method = "neighborChanged", at = @At("HEAD"), cancellable = true)
    private void ip$unlinkWhenPortalLost(
        BlockState state, Level level, BlockPos pos, Block neighbourBlock, BlockPos neighbourPos, boolean movedByPiston,
        CallbackInfo ci
    ) {
        if (!(level instanceof ServerLevel server) || !state.getValue(TrackBlock.SHAPE).isPortal()) {
            return;
        }
        Vec3 toPortal = state.getValue(TrackBlock.SHAPE).getAxes().get(0);
        if (level.getBlockState(pos.offset((int) toPortal.x, 0, (int) toPortal.z)).getBlock() == PortalPlaceholderBlock.instance) {
            return;
        }
        BlockState straight = IPCreatePortalTracks.onPortalLost(server, pos, state);
        if (straight != null) {
            level.setBlock(pos, straight, 3);
            ci.cancel();
        }
    }
}
