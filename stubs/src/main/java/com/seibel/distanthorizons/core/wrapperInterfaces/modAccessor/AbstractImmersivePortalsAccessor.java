// Stand-in for Distant Horizons' portal mod accessor: its before-render hook asks the portal mod
// (by reflection, as DH does) whether a portal view is being rendered and then cancels LOD rendering,
// which DH cannot draw into portal views.
package com.seibel.distanthorizons.core.wrapperInterfaces.modAccessor;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;

import java.lang.reflect.Method;

public abstract class AbstractImmersivePortalsAccessor {
    private static final String PORTAL_RENDERING = "velretix.imm_ptl.core.render.context_management.PortalRendering";

    static boolean isRenderingPortal() {
        try {
            Method isRendering = Class.forName(PORTAL_RENDERING).getMethod("isRendering");
            return (boolean) isRendering.invoke(null);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    public static class BeforeRenderEvent {
        public void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> event) {
            if (isRenderingPortal()) {
                event.cancelEvent();
            }
        }
    }
}
