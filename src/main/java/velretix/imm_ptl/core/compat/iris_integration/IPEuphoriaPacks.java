/*
 * Swaps Iris's current shader pack to the one Euphoria Patcher holds for the dimension being
 * rendered, runs a caller's factory, then puts the earlier pack back. The two Euphoria Patcher
 * methods are looked up once by reflection in init. If either lookup fails, both handles are left
 * null, and every later call just runs the factory. The earlier pack is restored by writing it
 * through IEIris_CurrentPack, so it takes no pack reload.
 */
package velretix.imm_ptl.core.compat.iris_integration;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.function.Supplier;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.mixin_render_tweaks.IEIris_CurrentPack;

/**
 * Serves each portal dimension the shaderpack Euphoria Patcher picks for it.
 */
public class IPEuphoriaPacks {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Set on the first init call even if the lookup fails, so the mod check and reflection run at
     * most once.
     */
    private static boolean initialized = false;
    @Nullable
    private static Method swapToDimension;
    @Nullable
    private static Method getCurrentDimension;
    private static boolean loggedSwap = false;

    private static boolean init() {
        if (!initialized) {
            initialized = true;
            if (ModList.get().isLoaded("euphoria_patcher")) {
                try {
                    swapToDimension = Class.forName("com.euphoriapatches.euphoria_patcher.integration.iris.EuphoriaShaderPackCache")
                        .getMethod("swapToDimension", String.class);
                    getCurrentDimension = Class.forName("com.euphoriapatches.euphoria_patcher.util.mod.ModLoaderSpecifics")
                        .getMethod("getCurrentDimensionStatic");
                } catch (ReflectiveOperationException | LinkageError e) {
                    swapToDimension = null;
                    getCurrentDimension = null;
                    LOGGER.warn("[IPEuphoria] Euphoria Patcher's per-dimension packs not found; portal views may show another dimension's Euphoria settings", e);
                }
            }
        }
        // Checking only swapToDimension is enough, because success sets both handles and the catch
        // clears both together.
        return swapToDimension != null;
    }

    /**
     * Runs {@code factory} with Iris's current pack set to Euphoria Patcher's pack for the dimension about to render through a portal, matching its per-dimension packs.
     */
    public static <T> T createWithDimensionPack(Supplier<T> factory) {
        if (!init()) {
            return factory.get();
        }
        // Captured before the swap. If no pack was loaded it stays null, and the finally block
        // then restores nothing.
        ShaderPack previous = Iris.getCurrentPack().orElse(null);
        Object result = null;
        try {
            var dimension = getCurrentDimension.invoke(null);
            // The value returned by the swap is only used in the first log line.
            result = swapToDimension.invoke(null, dimension);
            if (!loggedSwap) {
                loggedSwap = true;
                LOGGER.info("[IPEuphoria] building Iris pipelines from Euphoria Patcher's pack for their dimension (first: {}, {})", dimension, result);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A failed swap is only logged, and the factory still runs with whatever pack is
            // current.
            LOGGER.warn("[IPEuphoria] Euphoria Patcher's pack swap failed", e);
        }
        try {
            return factory.get();
        } finally {
            // The finally restores the pack even when the factory throws. The identity check skips
            // the write when the swap left the same pack in place.
            if (previous != null && Iris.getCurrentPack().orElse(null) != previous) {
                IEIris_CurrentPack.ip_setCurrentPack(previous); // restore without reload
            }
        }
    }
}
