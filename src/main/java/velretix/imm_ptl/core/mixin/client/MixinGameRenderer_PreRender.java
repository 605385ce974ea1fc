/*
 * The start of each frame of the game renderer: IPGlobal.PreGameRenderEvent is posted on the game
 * bus.
 */
package velretix.imm_ptl.core.mixin.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.neoforged.neoforge.common.NeoForge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.IPGlobal;

@Mixin(GameRenderer.class)
public class MixinGameRenderer_PreRender {
    @Inject(method = "render", at = @At("HEAD"))
    private void ip_beforeFrame(DeltaTracker deltaTracker, boolean renderLevel, CallbackInfo ci) {
        NeoForge.EVENT_BUS.post(new IPGlobal.PreGameRenderEvent());
    }
}
