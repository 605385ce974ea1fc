// Stand-in for Minecraft's RenderBuffers: the buffer sources a frame draws into, and the pack
// sections are compiled into on the render thread.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
    private final SectionBufferBuilderPack fixedBufferPack = new SectionBufferBuilderPack();
    private final MultiBufferSource.BufferSource crumblingBufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    /** Where block-breaking cracks are drawn. */
    public MultiBufferSource.BufferSource crumblingBufferSource() {
        return crumblingBufferSource;
    }

    public SectionBufferBuilderPack fixedBufferPack() {
        return fixedBufferPack;
    }
}
