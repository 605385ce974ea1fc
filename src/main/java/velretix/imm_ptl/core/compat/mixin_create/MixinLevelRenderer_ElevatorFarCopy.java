/*
 * Hooks the level renderer so that elevator far copies are prepared once per frame at the start of
 * renderLevel. Each contraption entity with far info is then adjusted before its own render and
 * decorated after it. The HEAD hook on renderEntity applies target positions, and the TAIL hook
 * draws pulley parts with the same camera offsets, partial tick, pose stack and buffers. Entities
 * without far info pass through both hooks untouched.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPElevatorPortals;
import velretix.imm_ptl.core.compat.create_integration.IPElevatorPortalsClient;

/**
 * Renders far copies of elevator contraptions and their pulley parts.
 */
@Mixin(LevelRenderer.class)
public class MixinLevelRenderer_ElevatorFarCopy {

    /**
     * Prepares the far copies before the level renders.
     */
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void ip$placeFarCopies(CallbackInfo ci) {
        IPElevatorPortalsClient.beforeLevelRender();
    }

    /**
     * Draws the far pulley parts after a far-copy contraption has rendered.
     */
    @Inject(
        method = "renderEntity",
        at = @At("TAIL")
    )
    private void ip$farPulleyParts(
        Entity entity,
        double camX, double camY, double camZ,
        float partialTick,
        PoseStack poseStack,
        MultiBufferSource buffers,
        CallbackInfo ci
    ) {
        // A null farInfo marks an ordinary contraption, which gets no extra pulley parts.
        if (entity instanceof AbstractContraptionEntity contraption &&
            IPElevatorPortals.farInfo(contraption) != null
        ) {
            IPElevatorPortalsClient.drawFarPulleyParts(
                contraption, camX, camY, camZ, partialTick, poseStack, buffers
            );
        }
    }

    /**
     * Applies the far copy's target positions before the contraption renders.
     */
    @Inject(
        method = "renderEntity",
        at = @At("HEAD")
    )
    private void ip$farCopyInterpolates(
        Entity entity,
        double camX, double camY, double camZ,
        float partialTick,
        PoseStack poseStack,
        MultiBufferSource buffers,
        CallbackInfo ci
    ) {
        if (entity instanceof AbstractContraptionEntity contraption &&
            IPElevatorPortals.farInfo(contraption) != null
        ) {
            // Run at HEAD so that the body of renderEntity, which reads the entity's position for
            // this frame, sees the applied targets.
            IPElevatorPortals.applyTargets(contraption);
        }
    }
}
