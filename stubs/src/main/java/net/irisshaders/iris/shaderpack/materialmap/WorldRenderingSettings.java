// Stand-in for Iris's WorldRenderingSettings: the loaded pack's block state ids (null without any).
package net.irisshaders.iris.shaderpack.materialmap;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class WorldRenderingSettings {
    public static final WorldRenderingSettings INSTANCE = new WorldRenderingSettings();

    @Nullable
    private Object2IntMap<BlockState> blockStateIds;

    @Nullable
    public Object2IntMap<BlockState> getBlockStateIds() {
        return blockStateIds;
    }

    public void setBlockStateIds(@Nullable Object2IntMap<BlockState> ids) {
        blockStateIds = ids;
    }
}
