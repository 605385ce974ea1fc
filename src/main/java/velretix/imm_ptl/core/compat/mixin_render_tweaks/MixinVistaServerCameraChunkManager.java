/*
 * Routes Vista's server-side viewfinder tracking through IPVistaCameras. The lookup of viewfinders
 * a player watches is replaced outright. After every refresh, the watched set and a radius are
 * passed on, and the player's loaders are removed when they leave. With require = 0 on all three,
 * the mixin still applies if a target method is absent.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Set;

import net.mehvahdjukaar.vista.VistaMod;
import net.mehvahdjukaar.vista.common.chunk_tracking.ServerCameraChunkManager;
import net.mehvahdjukaar.vista.common.chunk_tracking.ServerExtraChunkViewData;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.IPVistaCameras;

@Mixin(value = ServerCameraChunkManager.class, remap = false)
public class MixinVistaServerCameraChunkManager {
	// watched viewfinders are found through Immersive Portals' tracking instead of Vista's own lookup
	@WrapMethod(
		method = "findViewFindersWatchedBy",
		require = 0
	)
	private static Set<GlobalPos> ip_findThroughImmPtlTracking(
		ServerPlayer watcher, Operation<Set<GlobalPos>> original
	) {
		// The original operation is never called, so Vista's own lookup does not run at all.
		return IPVistaCameras.findWatchedViewfinders(watcher);
	}
	
	// the loader radius is zero when no chunks are sent
	@Inject(
		method = "refreshWatchedViewFinders",
		at = @At("RETURN"),
		require = 0
	)
	private static void ip_sendWatchedViewfinders(
		ServerPlayer watcher, int zoneRadius, boolean sendsChunks,
		boolean forceLoadsChunks, CallbackInfo ci
	) {
		// The watched set is read from the player's ServerExtraChunkViewData at RETURN, so it
		// reflects whatever refreshWatchedViewFinders left there. With sendsChunks false the
		// radius is 0, so a zoneRadius of 4 becomes 0.
		IPVistaCameras.updateLoaders(
			watcher,
			((ServerExtraChunkViewData) VistaMod.EXTRA_VIEW_AREAS.getOrCreate(watcher)).getWatchedViewFinders(),
			sendsChunks ? zoneRadius : 0
		);
	}
	
	@Inject(
		method = "onPlayerLeave",
		at = @At("TAIL"),
		require = 0
	)
	private static void ip_dropLoaders(ServerPlayer player, CallbackInfo ci) {
		// Running at TAIL lets Vista finish its own leave handling before the player's loaders are
		// dropped.
		IPVistaCameras.removeLoaders(player);
	}
}
