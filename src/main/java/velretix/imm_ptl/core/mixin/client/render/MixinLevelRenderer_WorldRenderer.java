/*
 * Implements IEWorldRenderer on LevelRenderer by shadowing one private field and one private
 * method. Outside code can then reach both through the interface.
 */
package velretix.imm_ptl.core.mixin.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import velretix.imm_ptl.core.ducks.IEWorldRenderer;

/** The level renderer's buffers and its private entity draw, for code that draws entities itself. */
@Mixin(LevelRenderer.class)
public abstract class MixinLevelRenderer_WorldRenderer implements IEWorldRenderer {
    @Shadow
    @Final
    private RenderBuffers renderBuffers;

    /**
     * The empty body here never runs. At runtime the call goes to LevelRenderer's own
     * renderEntity.
     */
    @Shadow
    private void renderEntity(Entity entity, double camX, double camY, double camZ, float partialTick,
                              PoseStack pose, MultiBufferSource buffers) {
    }

    @Override
    public RenderBuffers ip_getRenderBuffers() {
        // Returns the renderer's own buffers rather than a copy.
        return renderBuffers;
    }

    @Override
    public void ip_myRenderEntity(Entity entity, double camX, double camY, double camZ, float partialTick,
                                  PoseStack pose, MultiBufferSource buffers) {
        // This calls the real renderEntity, so the HEAD hook in MixinLevelRenderer_PortalRendering
        // still applies. Entities past the portal view cut are skipped here too.
        renderEntity(entity, camX, camY, camZ, partialTick, pose, buffers);
    }
}
