// Stand-in for Iris's CapturedRenderingState: the id of the block entity being drawn.
package net.irisshaders.iris.uniforms;

public class CapturedRenderingState {
    public static final CapturedRenderingState INSTANCE = new CapturedRenderingState();

    private int currentBlockEntity;

    public void setCurrentBlockEntity(int id) {
        currentBlockEntity = id;
    }

    public int getCurrentBlockEntity() {
        return currentBlockEntity;
    }
}
