/*
 * Whether Distant Horizons LODs are drawn inside portal views: they are, by cancelling DH's own
 * portal hook during portal passes (MixinDhIpBeforeRenderEvent_RenderInPortals).
 */
package velretix.imm_ptl.core.compat.dh_integration;

import net.neoforged.fml.ModList;

public final class IPDhPortalView {
    public static final boolean ENABLED = true;

    private IPDhPortalView() {
    }

    public static boolean isDhLoaded() {
        return ModList.get() != null && ModList.get().isLoaded("distanthorizons");
    }
}
