// Stand-in for LWJGL's GLCapabilities: what the device supports. The stand-in device is OpenGL 3.2
// core, what Minecraft asks for, without direct state access.
package org.lwjgl.opengl;

public final class GLCapabilities {
    public final boolean OpenGL45 = false;
    public final boolean GL_ARB_direct_state_access = false;
}
