/*
 * The dynamic light sources that add no light: Sodium Dynamic Lights reads this set for every
 * block-light query, off the render thread, so it is a concurrent set and never null.
 */
package velretix.imm_ptl.core.compat;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class IPDynLightsSuppression {
    public static Set<Object> suppressed = ConcurrentHashMap.newKeySet();

    private IPDynLightsSuppression() {
    }
}
