// Stand-in for Distant Horizons' DhApiRenderParam: the partial tick of a LOD render.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

public class DhApiRenderParam {
    public final float partialTicks;

    public DhApiRenderParam(float partialTicks) {
        this.partialTicks = partialTicks;
    }
}
