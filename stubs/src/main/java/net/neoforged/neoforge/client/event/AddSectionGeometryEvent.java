// Stand-in for NeoForge's AddSectionGeometryEvent: posted when a section of a client level is
// built (the level renderer's compileSections), so mods can add renderers that write more geometry
// into it.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public class AddSectionGeometryEvent extends Event {
    private final Level level;
    private final BlockPos sectionOrigin;
    private final List<AdditionalSectionRenderer> renderers = new ArrayList<>();

    public AddSectionGeometryEvent(Level level, BlockPos sectionOrigin) {
        this.level = level;
        this.sectionOrigin = sectionOrigin;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getSectionOrigin() {
        return sectionOrigin;
    }

    public void addRenderer(AdditionalSectionRenderer renderer) {
        renderers.add(renderer);
    }

    public List<AdditionalSectionRenderer> getAdditionalRenderers() {
        return renderers;
    }

    @FunctionalInterface
    public interface AdditionalSectionRenderer {
        void render(SectionRenderingContext context);
    }

    /** Where a renderer writes: the section's buffers by render type, its blocks and a pose. */
    public interface SectionRenderingContext {
        VertexConsumer getOrCreateChunkBuffer(RenderType renderType);

        PoseStack getPoseStack();

        BlockAndTintGetter getRegion();
    }
}
