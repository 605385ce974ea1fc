/*
 * Inspects the result of the viewfinder's setupCamera. When it reports a change during portal
 * rendering, the camera is passed to WorldRenderInfo.adjustCameraPos before the original value is
 * returned.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.render.context_management.WorldRenderInfo;

// during portal rendering, a camera placed by the viewfinder is adjusted to the portal view
@Mixin(targets = "net.mehvahdjukaar.vista.client.ViewFinderController", remap = false)
public class MixinVistaViewFinderController_PortalViews {
	@ModifyReturnValue(
		method = "setupCamera",
		at = @At("RETURN"),
		require = 0
	)
	private static boolean ip_moveToPortalView(boolean changed, Camera camera) {
		// The flag itself is always returned unchanged, and an unchanged camera is never adjusted.
		if (changed && WorldRenderInfo.isRendering()) {
			WorldRenderInfo.adjustCameraPos(camera);
		}
		return changed;
	}
}
