// Stand-in for LWJGL's GL: the current context's capabilities (see GLCapabilities).
package org.lwjgl.opengl;

public final class GL {
    private static final GLCapabilities CAPABILITIES = new GLCapabilities();

    public static GLCapabilities getCapabilities() {
        return CAPABILITIES;
    }
}
