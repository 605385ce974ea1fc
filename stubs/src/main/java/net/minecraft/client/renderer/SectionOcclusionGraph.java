// Stand-in for Minecraft's SectionOcclusionGraph: the graph of visible sections, rebuilt as
// sections compile. A compiled section is queued on the current graph; with no graph (before the
// first one, or after invalidate) that fails, as in the game.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public class SectionOcclusionGraph {
    private final AtomicReference<GraphState> currentGraph = new AtomicReference<>();

    /** One graph: the compiled sections it will spread visibility from. */
    public static class GraphState {
        public final List<SectionRenderDispatcher.RenderSection> sectionsToPropagateFrom = new ArrayList<>();
    }

    /** Starts a new, empty graph. */
    public void reset() {
        currentGraph.set(new GraphState());
    }

    /** Drops the graph. */
    public void invalidate() {
        currentGraph.set(null);
    }

    public GraphState graph() {
        return currentGraph.get();
    }

    public void onSectionCompiled(SectionRenderDispatcher.RenderSection section) {
        currentGraph.get().sectionsToPropagateFrom.add(section);
    }
}
