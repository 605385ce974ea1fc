/*
 * Pulls Distant Horizons' far fog in toward the portal's LOD fog anchor while a portal is being
 * rendered. It hooks DH's before-fog-render event, reads the LOD render distance from DH's config
 * and the anchor, fade band and fog factor from IPPortalViewDistance, and writes a blend of the
 * portal fog and DH's original fog into the mutable fog parameters. The one static failed flag is
 * shared by every call, so the first thrown error switches the listener off for the rest of the
 * session.
 */
package velretix.imm_ptl.core.compat.dh_integration;

import com.mojang.logging.LogUtils;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiFogFalloff;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeFogRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiFogRenderParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiMutableFogRenderParam;

import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.iris_compatibility.IrisInterface;
import velretix.imm_ptl.core.render.IPPortalViewDistance;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * While a portal is rendered, pulls Distant Horizons' far fog in to the portal's LOD fog anchor,
 * blended with DH's own fog by the current LOD fog factor.
 * No effect while Iris shaders run. Disables itself after the first error.
 */
public final class IPDhPortalFog extends DhApiBeforeFogRenderEvent {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Set once by the catch block and never reset, so every later event returns at once.
     */
    private static boolean failed = false;
    
    private IPDhPortalFog() {
    
    }
    
    public static void init() {
        // Must be called once for the listener to receive events; each call binds another
        // instance.
        DhApi.events.bind(DhApiBeforeFogRenderEvent.class, new IPDhPortalFog());
    }
    
    @Override
    public void beforeRender(DhApiCancelableEventParam<EventParam> event) {
        if (failed) {
            return;
        }
        if (!PortalRendering.isRendering()) {
            return;
        }
        if (event.value == null) {
            return;
        }
        
        // NaN marks that no LOD fog value applies to the current portal, and then DH's fog is left
        // untouched.
        double lodFog = IPPortalViewDistance.currentLodFog();
        if (Double.isNaN(lodFog)) {
            return;
        }
        
        try {
            if (IrisInterface.invoker.isShaders()) {
                return;
            }
            
            // DH's render distance is in chunks; unset or non-positive values leave the fog alone,
            // which also keeps the later divisions by lodBlocks safe.
            Integer chunks = DhApi.Delayed.configs.graphics().chunkRenderDistance().getValue();
            if (chunks == null || chunks <= 0) {
                return;
            }
            double lodBlocks = chunks * 16.0;
            double end = IPPortalViewDistance.lodFogAnchor();
            // An anchor at or past DH's own render edge would fog nothing extra, so DH's fog is
            // kept as it is.
            if (end >= lodBlocks) {
                return;
            }
            // Fog starts one fade band before the anchor
            double start = Math.max(0.0, end - IPPortalViewDistance.fadeBand());
            // own is the weight given to DH's original fog: 0 gives the pure portal fog and 1
            // gives DH's unchanged fog.
            float own = (float) IPPortalViewDistance.smoothstep(lodFog);
            
            DhApiFogRenderParam original = event.value.getOriginalFogRenderParam();
            DhApiMutableFogRenderParam fog = event.value.getFogRenderParam();
            
            // Blend between the portal fog range and DH's original one
            fog.setFarFogStartPercent(mix((float) (start / lodBlocks), original.getFarFogStartPercent(), own));
            fog.setFarFogEndPercent(mix((float) (end / lodBlocks), original.getFarFogEndPercent(), own));
            // Full thickness for the portal fog
            fog.setFarFogMaxThickness(mix(1.0F, original.getFarFogMaxThickness(), own));
            // Linear falloff while the portal fog dominates
            if (own < 0.5F) {
                fog.setFarFogFalloff(EDhApiFogFalloff.LINEAR);
            }
        }
        catch (Throwable e) {
            // Catches Throwable, so linkage errors from a mismatched DH API also disable the
            // listener instead of crashing rendering.
            failed = true;
            LOGGER.error("[IPDhPortalFog] disabled", e);
        }
    }
    
    /**
     * Linear interpolation: t = 0 gives a and t = 1 gives b. For example, mix(0.5, 1.0, 0.25) =
     * 0.625.
     */
    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
