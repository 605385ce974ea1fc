// Stand-in for LWJGL's GL11, the OpenGL device as the mod calls it: there is no context and nothing
// is drawn; the device keeps the state the calls set (capabilities switched on, the objects bound to
// each target, textures' images, framebuffer attachments, stencil and buffer settings, buffer data
// and uniform values) and gives it back to the queries, and hands out object names. GL13 to GL43
// extend it as LWJGL's classes extend each other.
package org.lwjgl.opengl;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GL11 {
    public static final int GL_NONE = 0;
    public static final int GL_NO_ERROR = 0;
    public static final int GL_DEPTH_BUFFER_BIT = 0x100;
    public static final int GL_COLOR_BUFFER_BIT = 0x4000;
    public static final int GL_EQUAL = 0x202;
    public static final int GL_LEQUAL = 0x203;
    public static final int GL_ALWAYS = 0x207;
    public static final int GL_KEEP = 0x1E00;
    public static final int GL_NEAREST = 0x2600;
    public static final int GL_CLIP_PLANE1 = 0x3001;
    public static final int GL_STENCIL_TEST = 0xB90;
    public static final int GL_SCISSOR_TEST = 0xC11;
    public static final int GL_TEXTURE_2D = 0xDE1;

    /** The query that reads back what is bound to a target, where it is not the target itself. */
    private static final Map<Integer, Integer> BINDING_QUERY = Map.of(GL_TEXTURE_2D, 0x8069, 0x88EC, 0x88EF,
        0x90D2, 0x90D3, 0x8CA8, 0x8CAA, 0x8CA9, 0x8CA6);

    private static final Set<Integer> enabled = new HashSet<>();
    /** Bound objects and other integer state, by the query that reads it back. */
    private static final Map<Integer, Integer> integers = new HashMap<>();
    /** Each texture's level 0: width (0x1000), height (0x1001) and internal format (0x1003). */
    private static final Map<Integer, Map<Integer, Integer>> textureLevels = new HashMap<>();
    /** Each framebuffer's attachments: attachment point to texture. */
    static final Map<Integer, Map<Integer, Integer>> attachments = new HashMap<>();
    /** Buffer contents, by buffer; uniform values, by location. */
    static final Map<Integer, Object> bufferData = new HashMap<>();
    static final Map<Integer, Object> uniforms = new HashMap<>();
    static final Map<List<Object>, Integer> uniformLocations = new HashMap<>();
    static final Map<List<Integer>, Integer> indexedBindings = new HashMap<>();
    private static int nextName = 1;
    /** The stencil test's function, reference and mask, then its three operations. */
    static final int[] stencil = new int[6];

    static int newName() {
        return nextName++;
    }

    static void bind(int target, int name) {
        integers.put(BINDING_QUERY.getOrDefault(target, target), name);
    }

    /** What is bound to the target. */
    static int bound(int target) {
        return glGetInteger(BINDING_QUERY.getOrDefault(target, target));
    }

    public static void glEnable(int cap) {
        enabled.add(cap);
    }

    public static void glDisable(int cap) {
        enabled.remove(cap);
    }

    public static boolean glIsEnabled(int cap) {
        return enabled.contains(cap);
    }

    public static int glGetInteger(int pname) {
        return integers.getOrDefault(pname, 0);
    }

    public static int glGetError() {
        return GL_NO_ERROR;
    }

    public static void glBindTexture(int target, int texture) {
        bind(target, texture);
    }

    /** Gives the bound texture an image of the size and internal format; its pixels are not kept. */
    public static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border,
                                    int format, int type, ByteBuffer pixels) {
        if (level == 0) {
            textureLevels.put(bound(target), Map.of(0x1000, width, 0x1001, height, 0x1003, internalformat));
        }
    }

    public static int glGetTexLevelParameteri(int target, int level, int pname) {
        return textureLevels.getOrDefault(bound(target), Map.of()).getOrDefault(pname, 0);
    }

    public static void glStencilFunc(int func, int ref, int mask) {
        stencil[0] = func;
        stencil[1] = ref;
        stencil[2] = mask;
    }

    public static void glStencilOp(int sfail, int dpfail, int dppass) {
        stencil[3] = sfail;
        stencil[4] = dpfail;
        stencil[5] = dppass;
    }

    public static void glDrawBuffer(int buf) {
        integers.put(0xC01, buf);
    }

    public static void glReadBuffer(int src) {
        integers.put(0xC02, src);
    }
}
