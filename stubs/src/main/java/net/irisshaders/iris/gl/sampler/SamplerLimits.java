// Stand-in for Iris's SamplerLimits: the GL limits on texture units and buffer bindings. There is
// no GL here: the limits are the least GL 4.3 guarantees unless set.
package net.irisshaders.iris.gl.sampler;

public class SamplerLimits {
    private static final SamplerLimits INSTANCE = new SamplerLimits();

    private int maxShaderStorageUnits = 8;

    public static SamplerLimits get() {
        return INSTANCE;
    }

    public int getMaxShaderStorageUnits() {
        return maxShaderStorageUnits;
    }

    public void setMaxShaderStorageUnits(int units) {
        maxShaderStorageUnits = units;
    }
}
