/*
 * Plain stand-in for the portal renderer's block mesh buffers shared by the section builders of
 * every client world (see README): nothing is drawn, so init has no buffers to set up.
 */
package velretix.imm_ptl.core.render.optimization;

public final class SharedBlockMeshBuffers {
    private SharedBlockMeshBuffers() {
    }

    public static void init() {
    }
}
