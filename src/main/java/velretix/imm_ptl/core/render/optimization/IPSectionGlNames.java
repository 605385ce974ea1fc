/*
 * Keeps two stacks of pre-generated OpenGL names, buffers and vertex arrays, that are filled 1000
 * at a time and handed out one per pop. takeBuffer and takeArray refill a stack only when it is
 * empty, while topUp adds at most one batch per call toward a render-distance estimate. The active
 * flag is set by beginColumns, cleared by endColumns and only read through isActive. Every GL call
 * needs a current context.
 */
package velretix.imm_ptl.core.render.optimization;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.ARBDirectStateAccess;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLCapabilities;

/**
 * Pools of pre-generated VBO / VAO names for section builds. Names are
 * reserved in batches and then taken one at a time with a plain list pop.
 */
public final class IPSectionGlNames {
    private static final int BATCH = 1000;
    private static final IntArrayList buffers = new IntArrayList();
    private static final IntArrayList arrays = new IntArrayList();
    private static boolean active = false;
    /**
     * Never cleared, so once beginColumns has run, topUp keeps refilling from then on.
     */
    private static boolean used = false;
    /**
     * Null means support has not been probed yet.
     */
    private static Boolean dsa = null;

    private IPSectionGlNames() {
    }

    public static void beginColumns() {
        active = true;
        used = true;
    }

    public static void endColumns() {
        active = false;
    }

    public static boolean isActive() {
        return active;
    }

    public static int takeBuffer() {
        if (buffers.isEmpty()) {
            reserve(true);
        }
        return buffers.popInt();
    }

    public static int takeArray() {
        if (arrays.isEmpty()) {
            reserve(false);
        }
        return arrays.popInt();
    }

    /**
     * Tops up one of the reserves by a batch when it is below the estimated
     * demand for the current render distance. Does nothing until columns
     * have been active at least once.
     */
    public static void topUp() {
        if (!used) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        int sectionsY = mc.level != null ? mc.level.getSectionsCount() : 24;
        int width = 2 * mc.options.getEffectiveRenderDistance() + 1;
        // With render distance 12 and 24 sections, width is 25 and this gives 2*25*24*5 = 6000, so
        // the buffer target is 12000 and the array target is 6000.
        int vertexBuffers = 2 * width * sectionsY * 5;
        // Only one batch per call, and buffers are filled first, so reaching both targets takes
        // repeated calls.
        if (buffers.size() < 2 * vertexBuffers) {
            reserve(true);
        } else if (arrays.size() < vertexBuffers) {
            reserve(false);
        }
    }

    private static void reserve(boolean buffer) {
        // direct state access support is checked once and cached
        if (dsa == null) {
            GLCapabilities caps = GL.getCapabilities();
            dsa = caps.OpenGL45 || caps.GL_ARB_direct_state_access;
        }
        int[] ids = new int[BATCH];
        if (buffer) {
            if (dsa) {
                ARBDirectStateAccess.glCreateBuffers(ids);
            } else {
                GL15.glGenBuffers(ids);
            }
            // Names are appended at the end, and pops also take from the end, so the newest batch
            // is used first.
            buffers.addElements(buffers.size(), ids);
        } else {
            if (dsa) {
                ARBDirectStateAccess.glCreateVertexArrays(ids);
            } else {
                GL30.glGenVertexArrays(ids);
            }
            arrays.addElements(arrays.size(), ids);
        }
    }
}
