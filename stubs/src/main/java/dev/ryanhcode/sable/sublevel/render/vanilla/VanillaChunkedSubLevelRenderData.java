// Stand-in for Sable's VanillaChunkedSubLevelRenderData: a ship's render data as vanilla render
// sections, one per plot section; they stay uncompiled until the data is rebuilt, or until their
// builds, asked of the section dispatcher by compileSections, are uploaded. Drawing a layer draws
// nothing but keeps, until the next draw, the layer, the ship's render pose and the shader's uniform
// values it was drawn with.
package dev.ryanhcode.sable.sublevel.render.vanilla;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;

import net.minecraft.client.Camera;
import net.minecraft.client.PrioritizeChunkUpdates;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public class VanillaChunkedSubLevelRenderData extends SubLevelRenderData {
    private final ClientSubLevel subLevel;
    private final SectionRenderDispatcher sectionRenderDispatcher;
    private final List<SectionRenderDispatcher.RenderSection> sections = new ArrayList<>();
    @Nullable
    private DrawnLayer lastDrawn;

    public VanillaChunkedSubLevelRenderData(ClientSubLevel subLevel, SectionRenderDispatcher sectionRenderDispatcher, int sectionCount) {
        this.subLevel = subLevel;
        this.sectionRenderDispatcher = sectionRenderDispatcher;
        for (int i = 0; i < sectionCount; i++) {
            sections.add(new SectionRenderDispatcher.RenderSection());
        }
    }

    @Override
    public void rebuild() {
        sections.forEach(SectionRenderDispatcher.RenderSection::compile);
    }

    /** Asks the dispatcher to build each dirty section. */
    public void compileSections(PrioritizeChunkUpdates prioritizeChunkUpdates, RenderRegionCache renderRegionCache, Camera camera) {
        for (SectionRenderDispatcher.RenderSection section : sections) {
            if (section.isDirty()) {
                section.setNotDirty();
                section.rebuildSectionAsync(sectionRenderDispatcher, renderRegionCache);
            }
        }
    }

    public List<SectionRenderDispatcher.RenderSection> allRenderSections() {
        return sections;
    }

    public void renderChunkedSubLevel(RenderType layer, ShaderInstance shader, Matrix4f cameraProjection, double x, double y, double z) {
        lastDrawn = new DrawnLayer(layer, new Pose3d(subLevel.renderPose()), shader.uniformValues());
    }

    /** The layer last drawn, or null before the first draw. */
    @Nullable
    public DrawnLayer getLastDrawn() {
        return lastDrawn;
    }

    public record DrawnLayer(RenderType layer, Pose3d pose, Map<String, float[]> uniforms) {
    }
}
