// Stand-in for Distant Horizons' DhApiMutableFogRenderParam: the far fog a handler may change.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

import com.seibel.distanthorizons.api.enums.rendering.EDhApiFogFalloff;

public class DhApiMutableFogRenderParam extends DhApiFogRenderParam {
    public DhApiMutableFogRenderParam(DhApiFogRenderParam from) {
        super(from.farFogStartPercent, from.farFogEndPercent, from.farFogMaxThickness, from.farFogFalloff);
    }

    public void setFarFogStartPercent(float percent) {
        farFogStartPercent = percent;
    }

    public void setFarFogEndPercent(float percent) {
        farFogEndPercent = percent;
    }

    public void setFarFogMaxThickness(float thickness) {
        farFogMaxThickness = thickness;
    }

    public void setFarFogFalloff(EDhApiFogFalloff falloff) {
        farFogFalloff = falloff;
    }
}
