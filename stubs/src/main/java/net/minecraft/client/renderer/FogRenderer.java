// Stand-in for Minecraft's FogRenderer: the fog modes, and fog set up from a render distance into
// RenderSystem's fog state.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

public class FogRenderer {
    public enum FogMode { FOG_SKY, FOG_TERRAIN }

    /** Terrain fog from 90% of the render distance to its end; sky fog from 0. */
    public static void setupFog(net.minecraft.client.Camera camera, FogMode mode, float renderDistance, boolean thickFog, float partialTick) {
        RenderSystem.setShaderFogStart(mode == FogMode.FOG_SKY ? 0 : renderDistance - Math.max(renderDistance * 0.1F, 4));
        RenderSystem.setShaderFogEnd(renderDistance);
    }

    public static void setupNoFog() {
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
    }
}
