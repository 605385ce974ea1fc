/*
 * Plain stand-in for the portal renderer used while an Iris shader pack is active (its deferred and
 * translucent passes). The per-frame pass sequence is PortalRenderer's; it draws nothing.
 */
package velretix.imm_ptl.core.compat.iris_compatibility;

import velretix.imm_ptl.core.render.renderer.PortalRenderer;

public class IrisPortalRenderer extends PortalRenderer {
    public static final IrisPortalRenderer instance = new IrisPortalRenderer();
}
