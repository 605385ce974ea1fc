/*
 * Changes how Create's block entity renderer draws belts near a portal. For the belt itself,
 * drawVanilla is offered first and Create's partial is used as the fallback. Item drawing is
 * bracketed: the buffer argument of renderItems is swapped for the one from clipNear, and
 * afterRenderItems runs when renderItems returns. Those two calls therefore run as a pair for each
 * item pass.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltRenderer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalBeltLook;
import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalBeltsClient;

/// Adjusts how belts next to a portal are drawn by the block entity renderer.
@Mixin(value = BeltRenderer.class, remap = false)
public abstract class MixinBeltRenderer_PortalBelts {
    
    /// Items on the belt are drawn through a buffer that clips them at the portal
    @ModifyVariable(
        method = "renderItems",
        at = @At("HEAD"),
        argsOnly = true
    )
    private MultiBufferSource ip$cutAtPortal(
        MultiBufferSource buffer,
        @Local(argsOnly = true) BeltBlockEntity be,
        @Local(argsOnly = true) PoseStack ms
    ) {
        // Swapped at the head of the method, so every item drawn inside renderItems goes through
        // the returned buffer.
        return IPCreatePortalBeltsClient.clipNear(be, ms, buffer);
    }
    
    /// Near a portal the belt's model comes from drawVanilla; otherwise Create's own partial is used
    @WrapOperation(
        method = "renderSafe",
        at = @At(
            value = "INVOKE",
            target = "Lcom/simibubi/create/content/kinetics/belt/BeltRenderer;getBeltPartial(ZZZZ)Ldev/engine_room/flywheel/lib/model/baked/PartialModel;"
        )
    )
    private PartialModel ip$straightAtPortal(
        boolean diagonal, boolean start, boolean end, boolean bottom,
        Operation<PartialModel> original,
        @Local(argsOnly = true) BeltBlockEntity be,
        @Local(argsOnly = true) PoseStack ms,
        @Local(argsOnly = true) MultiBufferSource buffer,
        @Local(argsOnly = true, ordinal = 0) int light
    ) {
        // drawVanilla gets the bottom flag, pose, buffer and packed light. A non-null result is
        // used as the partial; null falls back to Create's choice from the original four flags.
        var straight = IPCreatePortalBeltLook.drawVanilla(
            be, bottom, ms, buffer, light
        );
        return straight != null ? straight : original.call(diagonal, start, end, bottom);
    }
    
    @Inject(
        method = "renderItems",
        at = @At("RETURN")
    )
    private void ip$flushCut(CallbackInfo ci) {
        // Runs at each return of renderItems, after all items have gone through the buffer from
        // ip$cutAtPortal.
        IPCreatePortalBeltsClient.afterRenderItems();
    }
}
