// Stand-in for Minecraft's LightTexture: a level's lightmap. It keeps whether its light layer is
// turned on and uploads nothing.
package net.minecraft.client.renderer;

public class LightTexture {
    private boolean on;

    public void turnOnLightLayer() {
        on = true;
    }
}
