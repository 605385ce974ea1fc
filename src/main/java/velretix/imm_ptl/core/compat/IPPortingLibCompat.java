/*
 * Whether a render target has a stencil buffer, through the loader's RenderTarget stencil support.
 * Giving the main target one re-creates its buffers, which Veil is told of.
 */
package velretix.imm_ptl.core.compat;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

public final class IPPortingLibCompat {
    private IPPortingLibCompat() {
    }

    public static boolean getIsStencilEnabled(RenderTarget target) {
        return target.isStencilEnabled();
    }

    public static void setIsStencilEnabled(RenderTarget target, boolean enabled) {
        if (enabled && !target.isStencilEnabled()) {
            target.enableStencil();
            if (target == Minecraft.getInstance().getMainRenderTarget()) {
                IPVeilCompat.onMainTargetRecreated(target);
            }
        }
    }
}
