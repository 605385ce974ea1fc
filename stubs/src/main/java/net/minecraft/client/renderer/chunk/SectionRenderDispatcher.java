// Stand-in for Minecraft's SectionRenderDispatcher: the level it compiles sections of, the fixed
// buffers it compiles into, and its render sections, each uncompiled until compiled (the stand-in
// builds no meshes). A section is built from a region of the dispatcher's level taken when its
// build is asked for; an async build (there are no worker threads) and the upload of a sync one wait
// in a queue that uploadAllPendingUploads runs.
package net.minecraft.client.renderer.chunk;

public class SectionRenderDispatcher {
    private net.minecraft.client.multiplayer.ClientLevel level;
    private final net.minecraft.client.renderer.SectionBufferBuilderPack fixedBuffers;
    private final java.util.Queue<Runnable> toUpload = new java.util.ArrayDeque<>();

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
    public void rebuildSectionSync(RenderSection section, RenderRegionCache cache) {
        CompiledSection built = new CompiledSection(cache.createRegion(level));
        toUpload.add(() -> section.compiled = built);
    }

    public void uploadAllPendingUploads() {
        for (Runnable upload; (upload = toUpload.poll()) != null; ) {
            upload.run();
        }
    }

    public static class RenderSection {
        private CompiledSection compiled = CompiledSection.UNCOMPILED;
        private boolean dirty = true;

        public boolean isDirty() {
            return dirty;
        }

        public void setNotDirty() {
            dirty = false;
        }

        public void rebuildSectionAsync(SectionRenderDispatcher dispatcher, RenderRegionCache cache) {
            RenderChunkRegion region = cache.createRegion(dispatcher.level);
            dispatcher.toUpload.add(() -> compiled = new CompiledSection(region));
        }

        public CompiledSection getCompiled() {
            return compiled;
        }

        public void compile() {
            compiled = new CompiledSection(null);
        }
    }

    public static class CompiledSection {
        public static final CompiledSection UNCOMPILED = new CompiledSection(null);
        /** The blocks the section was built from (none for an uncompiled one). */
        @org.jetbrains.annotations.Nullable
        public final RenderChunkRegion region;

        public CompiledSection(@org.jetbrains.annotations.Nullable RenderChunkRegion region) {
            this.region = region;
        }
    }
}
