/*
 * While WorldRenderInfo.isRendering() is true, ShoreSim.prepare is stopped at its start and
 * returns the static live flag, so the simulation keeps the state set outside that pass. Outside
 * such passes prepare runs unchanged.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import com.mojang.logging.LogUtils;

import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.render.context_management.WorldRenderInfo;

// While a portal view is rendered, the shore simulation is not prepared again; its current state is returned.
@Mixin(targets = "com.enzonic.aeronauticswinds.client.ocean.ShoreSim", remap = false)
public class MixinAtmosphericsShoreSim_PlayerViewOnly {
	/**
	 * Shadow of ShoreSim's static live flag; this mixin only reads it.
	 */
	@Shadow
	private static boolean live;
	
	@Unique
	private static final Logger ip_LOGGER = LogUtils.getLogger();
	@Unique
	private static boolean ip_logged = false;
	
	@Inject(method = "prepare", at = @At("HEAD"), cancellable = true, require = 0)
	private static void ip_playerViewOnly(RenderLevelStageEvent event, CallbackInfoReturnable<Boolean> cir) {
		if (!WorldRenderInfo.isRendering()) {
			return;
		}
		
		if (!ip_logged) {
			ip_logged = true;
			ip_LOGGER.info("[IPAtmospherics] keeping Create: Atmospherics' shore simulation to the player's view");
		}
		
		// setReturnValue also cancels the method, so none of prepare's body runs for this event.
		cir.setReturnValue(live);
	}
}
