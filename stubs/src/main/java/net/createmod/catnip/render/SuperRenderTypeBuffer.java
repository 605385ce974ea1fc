// Stand-in for Catnip's SuperRenderTypeBuffer: a buffer source in three stages (early, normal,
// late) that are drawn in that order.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;

public interface SuperRenderTypeBuffer {
    VertexConsumer getEarlyBuffer(RenderType type);

    VertexConsumer getBuffer(RenderType type);

    VertexConsumer getLateBuffer(RenderType type);

    void draw();

    void draw(RenderType type);
}
