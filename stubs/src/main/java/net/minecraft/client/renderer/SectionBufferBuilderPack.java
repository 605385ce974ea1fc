// Stand-in for Minecraft's SectionBufferBuilderPack: the buffers sections are compiled into.
package net.minecraft.client.renderer;

public class SectionBufferBuilderPack implements AutoCloseable {
    @Override
    public void close() {
    }
}
