/*
 * A laser renderer's own pose and beam building, for IPLaserPortalsClient to redraw a beam's legs
 * behind portals.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.simulated_team.simulated.content.blocks.lasers.AbstractLaserBlockEntity;
import dev.simulated_team.simulated.content.blocks.lasers.AbstractLaserRenderer;
import dev.simulated_team.simulated.content.blocks.lasers.LaserBehaviour;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker interface on the laser renderer; a renderer cast to it calls the two methods below with
 * its arguments passed straight through.
 */
@Mixin(value = AbstractLaserRenderer.class, remap = false)
public interface IPLaserRendererInvoker {
    /**
     * Calls transformPose with the block entity, its laser behaviour and the pose stack to change.
     */
    @Invoker("transformPose")
    void ip$transformPose(AbstractLaserBlockEntity be, LaserBehaviour laser, PoseStack pose);

    /**
     * Calls createLaser, which builds the beam into the given buffer source using the pose as it
     * stands when called, with the colours, range and length given.
     */
    @Invoker("createLaser")
    void ip$createLaser(Vector4f colors, PoseStack pose, MultiBufferSource source, float range, float length);
}
