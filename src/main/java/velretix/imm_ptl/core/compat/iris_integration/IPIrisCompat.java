/*
 * Gates every call into Iris-specific code behind a one-time check that the iris mod is loaded,
 * and forwards to IPIrisCompatImpl only then. Any Throwable from the forwarded call, such as a
 * linkage error from an Iris class, is caught and turned into a neutral answer: false, the
 * unchanged buffer source, or nothing. Callers bracket the vertices they emit with
 * beginBlockEntity and endBlockEntity, or with beginFluid and endFluid.
 */
package velretix.imm_ptl.core.compat.iris_integration;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.fml.ModList;

/**
 * Guarded entry point for Iris coexistence handling inside Immersive Portals.
 * Iris is an optional dependency, so every interaction must be routed through this
 * bridge to avoid loading Iris-dependent classes when the mod is absent.
 */
public final class IPIrisCompat {
    /**
     * checked caches the mod lookup so ModList is queried once; irisPresent holds its answer for
     * the rest of the session.
     */
    private static boolean checked;
    private static boolean irisPresent;

    private IPIrisCompat() {
    }

    private static boolean isIrisPresent() {
        if (!checked) {
            checked = true;
            try {
                irisPresent = ModList.get().isLoaded("iris");
            } catch (Throwable t) {
                // If the mod list can't be read, Iris is treated as absent from then on.
                irisPresent = false;
            }
        }
        return irisPresent;
    }

    /**
     * Whether a user-loaded shader pack is active. When false, Iris is either absent or its
     * renderer isn't taking over, so vanilla paths are sufficient and no compat work is needed.
     */
    public static boolean isShaderPackInUse() {
        if (!isIrisPresent()) {
            return false;
        }
        try {
            // IPIrisCompatImpl is referenced only on this path, so its Iris imports are resolved
            // only when the mod is present.
            return IPIrisCompatImpl.isShaderPackInUse();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Whether a shadow-map pass is active.
     */
    public static boolean isRenderingShadowPass() {
        if (!isIrisPresent()) {
            return false;
        }
        try {
            return IPIrisCompatImpl.isRenderingShadowPass();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Wraps a block entity's vertex source so Iris tags the emitted vertices with the
     * block entity's block state (block/material id & visual type) for correct shaders.
     * Returns the source unchanged when Iris has no block ids, isn't rendering the level,
     * or tagging fails.
     *
     * Paired with {@link #endBlockEntity()}.
     */
    public static MultiBufferSource beginBlockEntity(MultiBufferSource source, BlockState state) {
        if (!isIrisPresent()) {
            return source;
        }
        try {
            return IPIrisCompatImpl.beginBlockEntity(source, state);
        } catch (Throwable t) {
            // Falling back to the original source means the block entity's vertices are drawn
            // without Iris's block tagging.
            return source;
        }
    }

    /**
     * Resets the block entity state written by {@link #beginBlockEntity(MultiBufferSource, BlockState)}.
     */
    public static void endBlockEntity() {
        if (!isIrisPresent()) {
            return;
        }
        try {
            // Failures while ending are ignored so rendering carries on; the same holds for both
            // fluid calls below.
            IPIrisCompatImpl.endBlockEntity();
        } catch (Throwable t) {
        }
    }

    /**
     * Informs Iris that the given {@link BufferBuilder} is about to receive vertices for
     * the given fluid, so it can tag them with the fluid's material id and block-light
     * emission for correct shader handling (e.g. water/lava shaders).
     * Must be paired with {@link #endFluid(BufferBuilder)}.
     */
    public static void beginFluid(BufferBuilder builder, FluidState fluid, BlockPos pos) {
        if (!isIrisPresent()) {
            return;
        }
        try {
            // Runs even when no matching begin took effect; the implementation checks the builder
            // type again on its own.
            IPIrisCompatImpl.beginFluid(builder, fluid, pos);
        } catch (Throwable t) {
        }
    }

    /**
     * Pairs with {@link #beginFluid(BufferBuilder, FluidState, BlockPos)}.
     */
    public static void endFluid(BufferBuilder builder) {
        if (!isIrisPresent()) {
            return;
        }
        try {
            IPIrisCompatImpl.endFluid(builder);
        } catch (Throwable t) {
        }
    }
}
