// Stand-in for Minecraft's RenderBuffers: the buffer sources a frame draws into, and the pack
// sections are compiled into on the render thread.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
    private final SectionBufferBuilderPack fixedBufferPack = new SectionBufferBuilderPack();

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public SectionBufferBuilderPack fixedBufferPack() {
        return fixedBufferPack;
    }
}
