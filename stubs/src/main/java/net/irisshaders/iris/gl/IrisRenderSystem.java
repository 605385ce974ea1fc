// Stand-in for Iris's IrisRenderSystem: the buffer bound at each binding point.
package net.irisshaders.iris.gl;

import java.util.HashMap;
import java.util.Map;

public final class IrisRenderSystem {
    private static final Map<Integer, Integer> BOUND = new HashMap<>();

    private IrisRenderSystem() {
    }

    public static void bindBufferBase(int target, Integer bindingPoint, int buffer) {
        BOUND.put(bindingPoint, buffer);
    }

    public static Integer getBoundBuffer(int bindingPoint) {
        return BOUND.get(bindingPoint);
    }
}
