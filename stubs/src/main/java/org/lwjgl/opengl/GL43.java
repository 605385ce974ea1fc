// Stand-in for LWJGL's GL43: the shader storage buffer target (see GL11).
package org.lwjgl.opengl;

public class GL43 extends GL30 {
    public static final int GL_SHADER_STORAGE_BUFFER = 0x90D2;
}
