package velretix.imm_ptl.core.ducks;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/** On LevelRenderer: the buffers it draws into now, and its private entity draw. */
public interface IEWorldRenderer {
    @Nullable
    RenderBuffers ip_getRenderBuffers();

    void ip_myRenderEntity(Entity entity, double camX, double camY, double camZ, float partialTick,
                           PoseStack pose, MultiBufferSource buffers);
}
