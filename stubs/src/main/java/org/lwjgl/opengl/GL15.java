// Stand-in for LWJGL's GL15: buffer objects, whose names it hands out and whose data it keeps (see GL11).
package org.lwjgl.opengl;

public class GL15 extends GL13 {
    public static final int GL_STREAM_DRAW = 0x88E0;

    public static int glGenBuffers() {
        return newName();
    }

    public static void glGenBuffers(int[] buffers) {
        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = newName();
        }
    }

    public static void glBindBuffer(int target, int buffer) {
        bind(target, buffer);
    }

    /** The data of the buffer bound to the target. */
    public static void glBufferData(int target, float[] data, int usage) {
        bufferData.put(bound(target), data.clone());
    }
}
