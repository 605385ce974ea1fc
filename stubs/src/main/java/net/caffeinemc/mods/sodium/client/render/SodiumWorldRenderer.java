// Stand-in for Sodium's SodiumWorldRenderer: a level's terrain renderer. Setting up terrain updates
// its section manager; drawing a chunk layer draws nothing but keeps, for the frame, the layer, the
// number of sections in the render lists and the scissor rectangle it was drawn with.
package net.caffeinemc.mods.sodium.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;

import org.jetbrains.annotations.Nullable;

public class SodiumWorldRenderer {
    private final RenderSectionManager renderSectionManager;
    private final List<DrawnLayer> drawnLayers = new ArrayList<>();

    public SodiumWorldRenderer(ClientLevel level) {
        renderSectionManager = new RenderSectionManager(level);
    }

    public void setupTerrain(Camera camera, Viewport viewport, boolean spectator, boolean updateChunksImmediately) {
        drawnLayers.clear();
        renderSectionManager.update(camera, viewport, spectator);
    }

    public void drawChunkLayer(RenderType renderLayer, ChunkRenderMatrices matrices, double x, double y, double z) {
        drawnLayers.add(new DrawnLayer(renderLayer, renderSectionManager.getRenderLists().sectionCount(), RenderSystem.getScissor()));
    }

    public boolean isSectionReady(int x, int y, int z) {
        return renderSectionManager.isSectionBuilt(x, y, z);
    }

    /** The layers drawn since terrain was last set up. */
    public List<DrawnLayer> getDrawnLayers() {
        return List.copyOf(drawnLayers);
    }

    public record DrawnLayer(RenderType type, int sections, @Nullable int[] scissor) {
    }
}
