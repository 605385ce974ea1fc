/*
 * Before each renderSingleBE call, swaps the block-entity renderer's stored RenderBuffers for the
 * ones the level renderer currently reports through IEWorldRenderer. The swap is skipped when the
 * level renderer lacks that interface or reports null. The swapped buffers stay in the field after
 * the call.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderBuffers;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.ducks.IEWorldRenderer;

@Mixin(targets = "dev.ryanhcode.sable.mixinhelpers.sublevel_render.vanilla.VanillaSubLevelBlockEntityRenderer", remap = false)
public class MixinSableBlockEntityRenderer_CurrentBuffers {
    
    @Shadow
    @Final
    @Mutable
    private RenderBuffers renderBuffers;
    
    @Inject(method = "renderSingleBE", at = @At("HEAD"), require = 0)
    private void ip_useCurrentRenderBuffers(CallbackInfo ci) {
        if (!(Minecraft.getInstance().levelRenderer instanceof IEWorldRenderer levelRenderer)) return;
        RenderBuffers current = levelRenderer.ip_getRenderBuffers();
        
        if (current != null && current != renderBuffers) {
            renderBuffers = current;
        }
    }
}
