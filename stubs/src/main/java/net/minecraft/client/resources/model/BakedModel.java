// Stand-in for Minecraft's BakedModel (with NeoForge's extensions): a block model's quads, per face
// and render type.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

public interface BakedModel {
    /** The quads on a face for any render type. */
    default List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
        return getQuads(state, side, random, ModelData.EMPTY, null);
    }

    /** The quads on a face (null = not tied to a face) for a render type (null = all). */
    List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random, ModelData data, @Nullable RenderType renderType);

    /** NeoForge: the model data for the state at the place (the given data unless a model adds some). */
    default ModelData getModelData(net.minecraft.world.level.BlockAndTintGetter level, net.minecraft.core.BlockPos pos, BlockState state, ModelData modelData) {
        return modelData;
    }

    /** The render types the model draws the state with. */
    ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data);
}
