package velretix.imm_ptl.core.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;

/**
 * With Sable (MixinSectionOcclusionGraph_NullGuard), a section compiled while the occlusion graph
 * is dropped is let go instead of failing; with a graph it is queued as before.
 */
@Tag("sable")
class SectionGraphNullGuardSableTest {
    @Test
    void aSectionCompiledWithoutAGraphIsDropped() {
        TestGame.get();
        SectionOcclusionGraph graph = new SectionOcclusionGraph();
        SectionRenderDispatcher.RenderSection section = new SectionRenderDispatcher.RenderSection();

        graph.onSectionCompiled(section);
        assertNull(graph.graph());

        graph.reset();
        graph.onSectionCompiled(section);
        assertEquals(List.of(section), graph.graph().sectionsToPropagateFrom);
    }
}
