// Stand-in for Distant Horizons' DhApiFogRenderParam: the far fog of a LOD render.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

import com.seibel.distanthorizons.api.enums.rendering.EDhApiFogFalloff;

public class DhApiFogRenderParam {
    protected float farFogStartPercent;
    protected float farFogEndPercent;
    protected float farFogMaxThickness;
    protected EDhApiFogFalloff farFogFalloff;

    public DhApiFogRenderParam(float startPercent, float endPercent, float maxThickness, EDhApiFogFalloff falloff) {
        farFogStartPercent = startPercent;
        farFogEndPercent = endPercent;
        farFogMaxThickness = maxThickness;
        farFogFalloff = falloff;
    }

    public float getFarFogStartPercent() {
        return farFogStartPercent;
    }

    public float getFarFogEndPercent() {
        return farFogEndPercent;
    }

    public float getFarFogMaxThickness() {
        return farFogMaxThickness;
    }

    public EDhApiFogFalloff getFarFogFalloff() {
        return farFogFalloff;
    }
}
