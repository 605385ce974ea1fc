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
