/*
 * Wraps the whole renderOutlines method so that IPOutlinerPortalClip decides how the original
 * outline rendering is run, handing it a replacement buffer.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.createmod.catnip.render.SuperRenderTypeBuffer;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Renders Create's outlines through the portal clipping buffer.
 */
@Mixin(targets = "net.createmod.catnip.outliner.Outliner", remap = false)
public class MixinOutliner_PortalClip {

    @WrapMethod(method = "renderOutlines", require = 0)
    private void ip_clipInPortalPass(
        PoseStack poseStack,
        SuperRenderTypeBuffer buffer,
        net.minecraft.world.phys.Vec3 camera,
        float partialTick,
        Operation<Void> original
    ) {
        // The callback calls the original with the buffer render supplies in place of the
        // caller's, keeping the same pose stack, camera and captured partial tick, which render
        // itself never receives.
        velretix.imm_ptl.core.compat.create_integration.IPOutlinerPortalClip.render(
            poseStack, buffer, camera,
            portalBuffer -> original.call(poseStack, portalBuffer, camera, partialTick)
        );
    }
}
