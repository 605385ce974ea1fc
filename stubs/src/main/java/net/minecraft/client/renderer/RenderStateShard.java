// Stand-in for Minecraft's RenderStateShard: a named piece of render state.
package net.minecraft.client.renderer;

public abstract class RenderStateShard {
    protected final String name;

    protected RenderStateShard(String name) {
        this.name = name;
    }

    public void setupRenderState() {
    }

    public void clearRenderState() {
    }

    @Override
    public String toString() {
        return name;
    }
}
