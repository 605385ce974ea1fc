/*
 * Runs at the head of GameRenderer.render, before anything of the frame is drawn. It passes the
 * client's main level renderer and this frame's partial tick to the portal renderer.
 */
package velretix.imm_ptl.core.mixin.client.render;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.render.renderer.PortalRenderer;

/**
 * Starts the portal renderer's frame before each frame is rendered.
 */
@Mixin(GameRenderer.class)
public class MixinGameRenderer_PortalFrame {
    @Inject(method = "render", at = @At("HEAD"))
    private void ip_onFrameStart(DeltaTracker deltaTracker, boolean renderLevel, CallbackInfo ci) {
        PortalRenderer.onFrameStart(Minecraft.getInstance().levelRenderer, deltaTracker.getGameTimeDeltaPartialTick(true));
    }
}
