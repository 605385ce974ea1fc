// Stand-in for Sodium's RenderSectionManager: the sections of a client level's loaded chunks. Each
// update visits every section within the search distance of the camera (its flags set when the
// viewport sees it) and keeps the collected render lists.
package net.caffeinemc.mods.sodium.client.render.chunk;

import net.caffeinemc.mods.sodium.client.render.chunk.lists.SectionCollector;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.SortedRenderLists;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public class RenderSectionManager {
    private final ClientLevel level;
    private SortedRenderLists renderLists = SortedRenderLists.empty();
    private boolean graphDirty = true;

    public RenderSectionManager(ClientLevel level) {
        this.level = level;
    }

    public void update(Camera camera, Viewport viewport, boolean spectator) {
        CameraTransform camPos = viewport.getTransform();
        float searchDistance = getSearchDistance();
        int radius = (int) Math.ceil(searchDistance / 16) + 1;
        int camChunkX = (int) Math.floor(camPos.x) >> 4;
        int camChunkZ = (int) Math.floor(camPos.z) >> 4;
        SectionCollector collector = new SectionCollector();
        for (int x = camChunkX - radius; x <= camChunkX + radius; x++) {
            for (int z = camChunkZ - radius; z <= camChunkZ + radius; z++) {
                if (!level.getChunkSource().hasChunk(x, z)) {
                    continue;
                }
                for (int y = level.getMinBuildHeight() >> 4; y < level.getMaxBuildHeight() >> 4; y++) {
                    RenderSection section = new RenderSection(x, y, z);
                    double dx = section.getCenterX() - camPos.x;
                    double dz = section.getCenterZ() - camPos.z;
                    boolean inRange = Math.sqrt(dx * dx + dz * dz) - 8 <= searchDistance;
                    boolean visible = inRange && viewport.isBoxVisible(x << 4, y << 4, z << 4, (x << 4) + 16, (y << 4) + 16, (z << 4) + 16);
                    collector.visit(section, visible ? 1 : 0);
                }
            }
        }
        renderLists = collector.createRenderLists();
        graphDirty = false;
    }

    /** How far sections are searched for, in blocks: the render distance. */
    private float getSearchDistance() {
        return Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0F;
    }

    public void markGraphDirty() {
        graphDirty = true;
    }

    public boolean isGraphDirty() {
        return graphDirty;
    }

    public SortedRenderLists getRenderLists() {
        return renderLists;
    }

    /** The section's chunk is loaded and the section lies in the level's height. */
    public boolean isSectionBuilt(int x, int y, int z) {
        return level.getChunkSource().hasChunk(x, z)
            && y >= level.getMinBuildHeight() >> 4 && y < level.getMaxBuildHeight() >> 4;
    }
}
