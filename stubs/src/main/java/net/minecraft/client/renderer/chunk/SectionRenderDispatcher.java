// Stand-in for Minecraft's SectionRenderDispatcher: its render sections, each uncompiled until
// compiled (the stand-in builds no meshes).
package net.minecraft.client.renderer.chunk;

public class SectionRenderDispatcher {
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
