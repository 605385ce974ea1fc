/*
 * When the client handles a sub-level finalize packet, existing render data is rebuilt in place,
 * and render data is created only when none exists. Once handling ends, IPShipRenderWatchdog is
 * told the level and plot coordinate; any throwable from it is swallowed.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.network.packets.tcp.ClientboundFinalizeSubLevelPacket;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;

import foundry.veil.api.network.handler.PacketContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_integration.IPShipRenderWatchdog;

@Mixin(value = ClientboundFinalizeSubLevelPacket.class, remap = false)
public abstract class MixinSableFinalize_RenderWatchdog {

	/**
	 * Gives access to the packet's plot coordinate, which is passed on to the watchdog.
	 */
	@Shadow
	public abstract long plotCoordinate();

	// Rebuild existing render data instead of recreating it
	@Redirect(method = "handle", at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/sublevel/ClientSubLevel;updateRenderData()V"), require = 0)
	private void ip_rebuildInsteadOfRecreate(ClientSubLevel subLevel) {
		// A null render data means none was ever built, so the original updateRenderData call runs
		// instead.
		final SubLevelRenderData renderData = subLevel.getRenderData();
		if (renderData != null) {
			renderData.rebuild();
		} else {
			subLevel.updateRenderData();
		}
	}

	@Inject(method = "handle", at = @At("TAIL"), require = 0)
	private void ip_scheduleRenderRefresh(PacketContext context, CallbackInfo ci) {
		try {
			// Runs at the end of handle, after the render data update above.
			IPShipRenderWatchdog.onFinalized(context.level(), this.plotCoordinate());
		} catch (Throwable ignored) {
			// best-effort: never break Sable's packet handling
		}
	}

}
