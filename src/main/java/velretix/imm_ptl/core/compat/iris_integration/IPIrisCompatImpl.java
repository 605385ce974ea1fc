/*
 * Implements the Iris calls forwarded by IPIrisCompat, using Iris's public API for the pack and
 * shadow-pass queries and its internal classes for vertex tagging. Block entities are tagged
 * through a global current-block-entity id in CapturedRenderingState, plus a buffer source that
 * wraps every render type it hands out. Fluids are tagged per builder, by opening and closing a
 * block on a BlockSensitiveBufferBuilder. Both tagging paths do nothing when the loaded pack has
 * no block id map.
 */
package velretix.imm_ptl.core.compat.iris_integration;

import com.mojang.blaze3d.vertex.BufferBuilder;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.layer.BlockEntityRenderStateShard;
import net.irisshaders.iris.layer.BufferSourceWrapper;
import net.irisshaders.iris.layer.OuterWrappedRenderType;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.irisshaders.iris.vertices.BlockSensitiveBufferBuilder;
import net.irisshaders.iris.vertices.ImmediateState;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

// Lives behind IPIrisCompat so these classes load only when Iris is present.
final class IPIrisCompatImpl {
    private IPIrisCompatImpl() {
    }

    static boolean isShaderPackInUse() {
        return IrisApi.getInstance().isShaderPackInUse();
    }

    static boolean isRenderingShadowPass() {
        return IrisApi.getInstance().isRenderingShadowPass();
    }

    static MultiBufferSource beginBlockEntity(MultiBufferSource source, BlockState state) {
        // Null when the active pack defines no block id map, and then nothing is tagged.
        final Object2IntMap<BlockState> blockStateIds = WorldRenderingSettings.INSTANCE.getBlockStateIds();

        // When ImmediateState.isRenderingLevel is false, no id is recorded and the caller's source
        // comes back as it was.
        if (blockStateIds == null || !ImmediateState.isRenderingLevel) {
            return source;
        }

        // Record the block entity's block state for entity/block-entity ids so shaders get
        // the right block/material id & visual type.
        CapturedRenderingState.INSTANCE.setCurrentBlockEntity(blockStateIds.getOrDefault(state, -1));

        // Each render type requested from the returned source is wrapped with
        // BlockEntityRenderStateShard under the iris:block_entity name, using wrapExactlyOnce.
        return new BufferSourceWrapper(
            source, renderType -> OuterWrappedRenderType.wrapExactlyOnce(
            "iris:block_entity",
            renderType,
            BlockEntityRenderStateShard.INSTANCE
        )
        );
    }

    static void endBlockEntity() {
        // Resets to 0, which is distinct from the -1 that beginBlockEntity records for a state
        // missing from the id map.
        CapturedRenderingState.INSTANCE.setCurrentBlockEntity(0);
    }

    static void beginFluid(BufferBuilder builder, FluidState fluid, BlockPos pos) {
        final Object2IntMap<BlockState> blockStateIds = WorldRenderingSettings.INSTANCE.getBlockStateIds();
        // Builders that aren't block-sensitive can't take per-block data, so they are skipped;
        // endFluid makes the same check before closing.
        if (blockStateIds == null || !(builder instanceof BlockSensitiveBufferBuilder)) {
            return;
        }

        BlockSensitiveBufferBuilder sensitiveBuilder = (BlockSensitiveBufferBuilder) builder;
        // The fluid's legacy block state is the key into the id map, and its light emission is
        // passed as a byte.
        final BlockState fluidBlockState = fluid.createLegacyBlock();
        sensitiveBuilder.beginBlock(
            blockStateIds.getInt(fluidBlockState), (byte) 1, (byte) fluidBlockState.getLightEmission(), pos.getX(),
            pos.getY(), pos.getZ()
        );
        // Mid-block data stays off for the fluid's vertices until endFluid turns it back on, just
        // before the block is closed.
        sensitiveBuilder.ignoreMidBlock(true);
    }

    static void endFluid(BufferBuilder builder) {
        if (!(builder instanceof BlockSensitiveBufferBuilder)) {
            return;
        }
        BlockSensitiveBufferBuilder sensitiveBuilder = (BlockSensitiveBufferBuilder) builder;
        sensitiveBuilder.ignoreMidBlock(false);
        sensitiveBuilder.endBlock();
    }
    
}
