// Stand-in for Distant Horizons' DhApiBeforeFogRenderEvent: handlers may change the far fog of a
// LOD render before it is used.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiFogRenderParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiMutableFogRenderParam;

public abstract class DhApiBeforeFogRenderEvent {
    public abstract void beforeRender(DhApiCancelableEventParam<EventParam> event);

    public static class EventParam {
        private final DhApiFogRenderParam original;
        private final DhApiMutableFogRenderParam fog;

        public EventParam(DhApiFogRenderParam original) {
            this.original = original;
            this.fog = new DhApiMutableFogRenderParam(original);
        }

        public DhApiFogRenderParam getOriginalFogRenderParam() {
            return original;
        }

        public DhApiMutableFogRenderParam getFogRenderParam() {
            return fog;
        }
    }
}
