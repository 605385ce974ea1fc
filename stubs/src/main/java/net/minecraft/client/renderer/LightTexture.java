// Stand-in for Minecraft's LightTexture: the lightmap, with whether its layer is turned on.
package net.minecraft.client.renderer;

public class LightTexture implements AutoCloseable {
    private boolean layerOn;

    public void turnOnLightLayer() {
        layerOn = true;
    }

    public void turnOffLightLayer() {
        layerOn = false;
    }

    public boolean isLightLayerOn() {
        return layerOn;
    }

    @Override
    public void close() {
    }
}
