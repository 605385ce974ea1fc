// Stand-in for LWJGL's ARBDirectStateAccess: objects made with their names (see GL11).
package org.lwjgl.opengl;

public final class ARBDirectStateAccess {
    public static void glCreateBuffers(int[] buffers) {
        GL15.glGenBuffers(buffers);
    }

    public static void glCreateVertexArrays(int[] arrays) {
        GL15.glGenBuffers(arrays);
    }
}
