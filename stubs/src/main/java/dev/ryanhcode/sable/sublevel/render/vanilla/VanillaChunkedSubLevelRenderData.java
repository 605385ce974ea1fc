// Stand-in for Sable's VanillaChunkedSubLevelRenderData: a ship's render data as vanilla render
// sections, one per plot section; they stay uncompiled until the data is rebuilt.
package dev.ryanhcode.sable.sublevel.render.vanilla;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public class VanillaChunkedSubLevelRenderData extends SubLevelRenderData {
    private final List<SectionRenderDispatcher.RenderSection> sections = new ArrayList<>();

    public VanillaChunkedSubLevelRenderData(int sectionCount) {
        for (int i = 0; i < sectionCount; i++) {
            sections.add(new SectionRenderDispatcher.RenderSection());
        }
    }

    @Override
    public void rebuild() {
        sections.forEach(SectionRenderDispatcher.RenderSection::compile);
    }

    public List<SectionRenderDispatcher.RenderSection> allRenderSections() {
        return sections;
    }
}
