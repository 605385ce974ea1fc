// Stand-in for Minecraft's SectionRenderDispatcher: the level it compiles sections of, the fixed
// buffers it compiles into, and its render sections, each uncompiled until compiled (the stand-in
// builds no meshes).
package net.minecraft.client.renderer.chunk;

public class SectionRenderDispatcher {
    private net.minecraft.client.multiplayer.ClientLevel level;
    private final net.minecraft.client.renderer.SectionBufferBuilderPack fixedBuffers;

    public SectionRenderDispatcher(net.minecraft.client.multiplayer.ClientLevel level,
                                   net.minecraft.client.renderer.SectionBufferBuilderPack fixedBuffers) {
        this.level = level;
        this.fixedBuffers = fixedBuffers;
    }

    public void setLevel(net.minecraft.client.multiplayer.ClientLevel level) {
        this.level = level;
    }

    /** The buffers the dispatcher compiles sections into on the render thread. */
    public net.minecraft.client.renderer.SectionBufferBuilderPack getFixedBuffers() {
        return fixedBuffers;
    }
    public static class RenderSection {
        private CompiledSection compiled = CompiledSection.UNCOMPILED;

        public CompiledSection getCompiled() {
            return compiled;
        }

        public void compile() {
            compiled = new CompiledSection();
        }
    }

    public static class CompiledSection {
        public static final CompiledSection UNCOMPILED = new CompiledSection();
    }
}
