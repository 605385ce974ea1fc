// Stand-in for Create's AbstractPulleyRenderer: draws a rope or magnet part hanging below a pulley.
package com.simibubi.create.content.contraptions.pulley;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;

public abstract class AbstractPulleyRenderer {
    /** Draws the part offset blocks below the pulley, lit by the block it hangs in. */
    public static void renderAt(LevelAccessor world, SuperByteBuffer partial, float offset, BlockPos pulleyPos,
                                PoseStack ms, VertexConsumer buffer) {
        BlockPos actualPos = pulleyPos.below((int) offset);
        partial.translate(0, -offset, 0).light(LevelRenderer.getLightColor(world, actualPos)).renderInto(ms, buffer);
    }
}
