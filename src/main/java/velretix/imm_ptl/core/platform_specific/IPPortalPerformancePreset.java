/*
 * Holds the portal performance presets, each a fixed tuple for the six fields named in FIELDS. The
 * config screen reads valueFor to fill locked rows when a preset is picked and defaultFor when
 * returning to custom without saved values. applyTo writes the same tuple straight into a config
 * object. The strings in FIELDS, both switches and the screen's field names must match exactly, or
 * the switches throw.
 */
package velretix.imm_ptl.core.platform_specific;

import java.util.Set;

import velretix.imm_ptl.core.IPGlobal;

/**
 * Named sets for the portal-performance-related config options.
 * A preset other than "custom" sets the six fields at once.
 */
public enum IPPortalPerformancePreset {
    /**
     * custom's values are never read by the shown code: applyTo returns early and the screen only
     * calls valueFor for other presets.
     */
    custom(0, 0, 0, 0, false, IPGlobal.PortalViewShadows.full),
    low(1, 4, 4, 120, true, IPGlobal.PortalViewShadows.off),
    medium(2, 6, 8, 90, true, IPGlobal.PortalViewShadows.terrainOnly),
    high(5, 0, 0, 60, false, IPGlobal.PortalViewShadows.full),
    unlimited(10, 64, 32, 0, false, IPGlobal.PortalViewShadows.full);

    /**
     * The six fields a non-custom preset sets and the config screen locks.
     */
    public static final Set<String> FIELDS = Set.of(
        "maxPortalLayer", "portalDrawDistance", "portalViewDistance",
        "portalFrameRateTarget", "simpleNestedPortalViews", "portalViewShadows"
    );

    public final int maxPortalLayer;
    public final int portalDrawDistance;
    public final int portalViewDistance;
    public final int portalFrameRateTarget;
    public final boolean simpleNestedPortalViews;
    public final IPGlobal.PortalViewShadows portalViewShadows;

    IPPortalPerformancePreset(
        int maxPortalLayer,
        int portalDrawDistance,
        int portalViewDistance,
        int portalFrameRateTarget,
        boolean simpleNestedPortalViews,
        IPGlobal.PortalViewShadows portalViewShadows
    ) {
        this.maxPortalLayer = maxPortalLayer;
        this.portalDrawDistance = portalDrawDistance;
        this.portalViewDistance = portalViewDistance;
        this.portalFrameRateTarget = portalFrameRateTarget;
        this.simpleNestedPortalViews = simpleNestedPortalViews;
        this.portalViewShadows = portalViewShadows;
    }

    /**
     * The value this preset sets for a field.
     */
    public Object valueFor(String field) {
        // Returns boxed Integer, Boolean or enum values, matching the classes
        // IPConfigScreen.initial checks pending values against.
        return switch (field) {
            case "maxPortalLayer" -> maxPortalLayer;
            case "portalDrawDistance" -> portalDrawDistance;
            case "portalViewDistance" -> portalViewDistance;
            case "portalFrameRateTarget" -> portalFrameRateTarget;
            case "simpleNestedPortalViews" -> simpleNestedPortalViews;
            case "portalViewShadows" -> portalViewShadows;
            default -> throw new IllegalArgumentException(field);
        };
    }

    /**
     * The out-of-the-box value of a field.
     */
    public static Object defaultFor(String field) {
        // Builds a new IPConfig on each call, so the result is whatever its field initializers
        // give.
        IPConfig defaults = new IPConfig();
        return switch (field) {
            case "maxPortalLayer" -> defaults.maxPortalLayer;
            case "portalDrawDistance" -> defaults.portalDrawDistance;
            case "portalViewDistance" -> defaults.portalViewDistance;
            case "portalFrameRateTarget" -> defaults.portalFrameRateTarget;
            case "simpleNestedPortalViews" -> defaults.simpleNestedPortalViews;
            case "portalViewShadows" -> defaults.portalViewShadows;
            default -> throw new IllegalArgumentException(field);
        };
    }

    /**
     * Overrides the six portal-performance fields to this preset's values. No-op for "custom".
     */
    public void applyTo(IPConfig config) {
        // custom leaves all six fields as they are in the config.
        if (this == custom) {
            return;
        }
        config.maxPortalLayer = maxPortalLayer;
        config.portalDrawDistance = portalDrawDistance;
        config.portalViewDistance = portalViewDistance;
        config.portalFrameRateTarget = portalFrameRateTarget;
        config.simpleNestedPortalViews = simpleNestedPortalViews;
        config.portalViewShadows = portalViewShadows;
    }
}
