// Stand-in for Minecraft's BlockRenderDispatcher: the models blocks are drawn with. No models are
// loaded here: every state has the empty (missing) model unless one is set.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private static final BakedModel MISSING = new BakedModel() {
        @Override
        public List<net.minecraft.client.renderer.block.model.BakedQuad> getQuads(BlockState state, net.minecraft.core.Direction side,
            net.minecraft.util.RandomSource random, net.neoforged.neoforge.client.model.data.ModelData data, RenderType renderType) {
            return List.of();
        }

        @Override
        public net.neoforged.neoforge.client.ChunkRenderTypeSet getRenderTypes(BlockState state, net.minecraft.util.RandomSource random,
            net.neoforged.neoforge.client.model.data.ModelData data) {
            return net.neoforged.neoforge.client.ChunkRenderTypeSet.none();
        }
    };

    private final Map<BlockState, BakedModel> models = new HashMap<>();

    public BakedModel getBlockModel(BlockState state) {
        return models.getOrDefault(state, MISSING);
    }

    public void setBlockModel(BlockState state, BakedModel model) {
        models.put(state, model);
    }
}
