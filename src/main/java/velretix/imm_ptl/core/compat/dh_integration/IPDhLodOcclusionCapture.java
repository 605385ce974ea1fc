/*
 * Plain stand-in for the portal renderer's capture of Distant Horizons' LOD depth for portal occlusion
 * tests: there is no depth buffer to read back, so it keeps only which frame LODs were last drawn in
 * (from DH's fog event, fired by each LOD render).
 */
package velretix.imm_ptl.core.compat.dh_integration;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeFogRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;

import velretix.imm_ptl.core.render.context_management.RenderStates;

public final class IPDhLodOcclusionCapture extends DhApiBeforeFogRenderEvent {
    /** The frame LODs were last drawn in; -1 before any. */
    public static int lodFrame = -1;

    private IPDhLodOcclusionCapture() {
    }

    public static void init() {
        DhApi.events.bind(DhApiBeforeFogRenderEvent.class, new IPDhLodOcclusionCapture());
    }

    @Override
    public void beforeRender(DhApiCancelableEventParam<EventParam> event) {
        lodFrame = RenderStates.frameIndex;
    }
}
