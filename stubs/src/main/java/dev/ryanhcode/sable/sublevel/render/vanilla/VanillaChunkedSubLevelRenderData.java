// Stand-in for Sable's VanillaChunkedSubLevelRenderData: a ship's render data as vanilla render
// sections, one per plot section; they stay uncompiled until the data is rebuilt. Drawing a layer
// draws nothing.
package dev.ryanhcode.sable.sublevel.render.vanilla;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.joml.Matrix4f;

public class VanillaChunkedSubLevelRenderData extends SubLevelRenderData {
    private final ClientSubLevel subLevel;
    private final List<SectionRenderDispatcher.RenderSection> sections = new ArrayList<>();

    public VanillaChunkedSubLevelRenderData(ClientSubLevel subLevel, int sectionCount) {
        this.subLevel = subLevel;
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

    public void renderChunkedSubLevel(RenderType layer, ShaderInstance shader, Matrix4f cameraProjection, double x, double y, double z) {
    }
}
