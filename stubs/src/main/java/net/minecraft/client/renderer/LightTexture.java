// Stand-in for Minecraft's LightTexture: a level's lightmap. It keeps whether its light layer is
// turned on and uploads nothing.
package net.minecraft.client.renderer;

public class LightTexture implements AutoCloseable {
    private boolean on;

    public void turnOnLightLayer() {
        on = true;
    }

    public void turnOffLightLayer() {
        on = false;
    }

    public boolean isLightLayerOn() {
        return on;
    }

    @Override
    public void close() {
    }
}
