// Stand-in for Iris's DepthTexture: a depth texture's id (unique, nothing allocated).
package net.irisshaders.iris.gl.texture;

public class DepthTexture {
    private static int nextId = 1000;

    private final int id = nextId++;

    public int getTextureId() {
        return id;
    }
}
