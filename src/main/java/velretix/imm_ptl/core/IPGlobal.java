/*
 * Global settings and the types shared across the mod. The enum constant names are stored in the
 * config file, so they are part of its format.
 */
package velretix.imm_ptl.core;

public class IPGlobal {
    /**
     * The largest radius a normal portal has; searches by box widen by it.
     */
    public static double maxNormalPortalRadius = 64;

    /**
     * Which shadow passes run inside portal views; null counts as full.
     */
    public enum PortalViewShadows {
        off, terrainOnly, full
    }

    /**
     * How lit nether portal frames behave.
     */
    public enum NetherPortalMode {
        normal, vanilla, disabled
    }

    /**
     * How the end portal leads into the end.
     */
    public enum EndPortalMode {
        normal, vanilla, disabled
    }

    /**
     * Whether portals mounted on ships work, and whether their reach is capped.
     */
    public enum ShipPortalMode {
        off, limited, unlimited
    }
}
