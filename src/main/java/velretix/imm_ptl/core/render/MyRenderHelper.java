/*
 * The portal renderer's own shader programs (loaded once on the render thread; null when one fails
 * to load, and callers then skip their pass) and the face culling flip for mirrored views.
 */
package velretix.imm_ptl.core.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.render.context_management.PortalRendering;

public final class MyRenderHelper {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Blends a saved backdrop over a fading portal: sampler DiffuseSampler, uniform FadeAlpha. */
    @Nullable
    public static ShaderInstance portalFadeShader;
    /** Rewrites depth after a layer's translucents: IPMainDepth, IPPreTranslucentDepth, IPBeforeHandDepth. */
    @Nullable
    public static ShaderInstance portalTranslucentDepthShader;
    /** Writes beam depths: IPMainDepth, IPBeforeBeamsDepth. */
    @Nullable
    public static ShaderInstance portalBeamDepthShader;

    private MyRenderHelper() {
    }

    public static void init() {
        portalFadeShader = load("portal_fade");
        portalTranslucentDepthShader = load("portal_translucent_depth");
        portalBeamDepthShader = load("portal_beam_depth");
    }

    @Nullable
    private static ShaderInstance load(String name) {
        try {
            return new ShaderInstance(
                Minecraft.getInstance().getResourceManager(),
                ResourceLocation.fromNamespaceAndPath("ip_aeronautics", name),
                DefaultVertexFormat.BLIT_SCREEN
            );
        } catch (IOException e) {
            LOGGER.error("[MyRenderHelper] shader {} not loaded", name, e);
            return null;
        }
    }

    /** Through an odd number of mirrors the winding flips, so back faces are the ones to keep. */
    public static void applyMirrorFaceCulling() {
        if (PortalRendering.isRenderingOddNumberOfMirrors()) {
            RenderSystem.disableCull();
        }
    }

    public static void recoverFaceCulling() {
        RenderSystem.enableCull();
    }
}
