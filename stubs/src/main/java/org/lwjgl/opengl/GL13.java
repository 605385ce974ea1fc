// Stand-in for LWJGL's GL13: the texture unit names (see GL11).
package org.lwjgl.opengl;

public class GL13 extends GL11 {
    public static final int GL_TEXTURE0 = 0x84C0;
}
