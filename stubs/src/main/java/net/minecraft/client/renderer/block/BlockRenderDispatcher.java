// Stand-in for Minecraft's BlockRenderDispatcher: the models blocks are drawn with. No models are
// loaded here: every state has the empty (missing) model unless one is set. A block's crack is its
// model's quads written through the pose to the crack's consumer.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    /**
     * The game's missing model is a textured cube, but this one has no quads and no render types,
     * so a state with no model set draws nothing.
     */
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

    public void renderBreakingTexture(BlockState state, net.minecraft.core.BlockPos pos, net.minecraft.world.level.BlockAndTintGetter level,
                                      com.mojang.blaze3d.vertex.PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer consumer,
                                      net.neoforged.neoforge.client.model.data.ModelData modelData) {
        BakedModel model = getBlockModel(state);
        int light = net.minecraft.client.renderer.LevelRenderer.getLightColor(level, state, pos);
        java.util.List<net.minecraft.core.Direction> sides = new java.util.ArrayList<>(java.util.Arrays.asList(net.minecraft.core.Direction.values()));
        sides.add(null);
        for (net.minecraft.core.Direction side : sides) {
            // Each face gets a new unseeded random here; the game seeds it from the block state at
            // its position.
            for (net.minecraft.client.renderer.block.model.BakedQuad quad : model.getQuads(state, side, net.minecraft.util.RandomSource.create(), modelData, null)) {
                consumer.putBulkData(poseStack.last(), quad, 1.0F, 1.0F, 1.0F, 1.0F, light,
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
            }
        }
    }

    public void setBlockModel(BlockState state, BakedModel model) {
        models.put(state, model);
    }
}
