// Stand-in for Iris's WorldRenderingSettings: the loaded pack's block state ids (null without any).
package net.irisshaders.iris.shaderpack.materialmap;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class WorldRenderingSettings {
    public static final WorldRenderingSettings INSTANCE = new WorldRenderingSettings();

    @Nullable
    private Object2IntMap<BlockState> blockStateIds;
    private boolean separateEntityDraws;
    @Nullable
    private it.unimi.dsi.fastutil.objects.Object2IntFunction<NamespacedId> entityIds;
    @Nullable
    private it.unimi.dsi.fastutil.objects.Object2IntFunction<NamespacedId> itemIds;
    private float ambientOcclusionLevel = 1.0F;
    private boolean voxelizeLightBlocks;
    private net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType vertexFormat =
        net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType.COMPACT;

    public void setEntityIds(it.unimi.dsi.fastutil.objects.Object2IntFunction<NamespacedId> ids) {
        entityIds = ids;
    }

    @Nullable
    public it.unimi.dsi.fastutil.objects.Object2IntFunction<NamespacedId> getEntityIds() {
        return entityIds;
    }

    public void setItemIds(it.unimi.dsi.fastutil.objects.Object2IntFunction<NamespacedId> ids) {
        itemIds = ids;
    }

    /**
     * This only stores the level; Iris also flags a chunk reload when the value changes, and this
     * stub has no such flag.
     */
    public void setAmbientOcclusionLevel(float level) {
        ambientOcclusionLevel = level;
    }

    public float getAmbientOcclusionLevel() {
        return ambientOcclusionLevel;
    }

    public void setVoxelizeLightBlocks(boolean voxelize) {
        voxelizeLightBlocks = voxelize;
    }

    public void setVertexFormat(net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType format) {
        vertexFormat = format;
    }

    public net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType getVertexFormat() {
        return vertexFormat;
    }
    private boolean useSeparateAo;
    private boolean disableDirectionalShading;

    public boolean shouldSeparateEntityDraws() {
        return separateEntityDraws;
    }

    public void setSeparateEntityDraws(boolean separate) {
        separateEntityDraws = separate;
    }

    public boolean shouldUseSeparateAo() {
        return useSeparateAo;
    }

    public void setUseSeparateAo(boolean separate) {
        useSeparateAo = separate;
    }

    public boolean shouldDisableDirectionalShading() {
        return disableDirectionalShading;
    }

    /**
     * As with the other setters here, no reload is flagged, unlike in Iris, when the value
     * changes.
     */
    public void setDisableDirectionalShading(boolean disable) {
        disableDirectionalShading = disable;
    }

    @Nullable
    public Object2IntMap<BlockState> getBlockStateIds() {
        return blockStateIds;
    }

    public void setBlockStateIds(@Nullable Object2IntMap<BlockState> ids) {
        blockStateIds = ids;
    }
}
