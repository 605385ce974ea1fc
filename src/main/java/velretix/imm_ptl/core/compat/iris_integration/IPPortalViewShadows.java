/*
 * Filters the shadow renderer's own pass flags by the portalViewShadows mode, but only during
 * portal views. off drops every pass and full keeps them all; any other mode keeps terrain and
 * translucent and drops the entity passes. A pass the pack turns off stays off in every mode.
 */
package velretix.imm_ptl.core.compat.iris_integration;

import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.platform_specific.IPConfig;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Decides which shadow passes run inside portal views, following the
 * {@code portalViewShadows} config. Outside portal views the pack's choice stands.
 */
public final class IPPortalViewShadows {
    private IPPortalViewShadows() {
    }

    private static IPGlobal.PortalViewShadows mode() {
        // An unset value counts as full
        IPGlobal.PortalViewShadows mode = IPConfig.getConfig().portalViewShadows;
        return mode != null ? mode : IPGlobal.PortalViewShadows.full;
    }

    /**
     * The shadow-map terrain and translucent phases: only {@code off} withholds them.
     */
    public static boolean drawsTerrain(boolean packDraws) {
        // Example: the pack draws terrain (true) in a portal view, so any mode but off returns
        // true and off returns false. Outside portal views the result is packDraws.
        return packDraws && (!PortalRendering.isRendering() || mode() != IPGlobal.PortalViewShadows.off);
    }

    /**
     * Everything but terrain -- entities, player, block entities and light-emitting block
     * entities: drawn in portal views only in {@code full} mode.
     */
    public static boolean drawsEntities(boolean packDraws) {
        return packDraws && (!PortalRendering.isRendering() || mode() == IPGlobal.PortalViewShadows.full);
    }
}
