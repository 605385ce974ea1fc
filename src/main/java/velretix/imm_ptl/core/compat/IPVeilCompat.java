/*
 * Passes the main framebuffer's new width and height to Veil's resize whenever the main target is
 * recreated, only when Veil is loaded.
 */
package velretix.imm_ptl.core.compat;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.logging.LogUtils;

import foundry.veil.api.client.render.VeilRenderSystem;

import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Tells Veil when the main framebuffer is recreated.
 */
public final class IPVeilCompat {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final boolean VEIL = ModList.get().isLoaded("veil");
    /**
     * Set after the first failure, so later recreations skip Veil instead of logging the error
     * again.
     */
    private static boolean failed;

    private IPVeilCompat() {
    }

    public static void onMainTargetRecreated(RenderTarget mainTarget) {
        if (!VEIL || failed) {
            return;
        }
        try {
            Impl.resize(mainTarget.width, mainTarget.height);
        } catch (Throwable t) {
            failed = true;
            LOGGER.error("[IPR] Could not tell Veil that the main framebuffer was recreated", t);
        }
    }

    /**
     * The Veil reference sits in a nested class that is not initialized until resize runs, and
     * that happens only past the VEIL check.
     */
    private static final class Impl {
        static void resize(int width, int height) {
            VeilRenderSystem.resize(width, height);
        }
    }
}
