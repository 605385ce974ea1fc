/*
 * Each track a graph walk reaches is handed to IPCreatePortalTracks.onGraphWalk, which adds the
 * edge through a same-dimension portal for a bound portal track of this mod and makes its two
 * sides graph nodes.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.TrackPropagator;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalTracks;

@Mixin(value = TrackPropagator.class, remap = false)
public abstract class MixinTrackPropagator_PortalEdges {
    @Inject(method = "collectEnds", at = @At("TAIL"))
    private static void ip$portalEdge(
        ServerLevel level, BlockPos pos, BlockState state, Collection<TrackNodeLocation.DiscoveredLocation> found,
        CallbackInfo ci
    ) {
        IPCreatePortalTracks.onGraphWalk(level, pos, state, found);
    }
}
