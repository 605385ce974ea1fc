/*
 * Finds the portals of a level whose boxes touch a box.
 */
package velretix.imm_ptl.core.compat;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.McHelper;
import velretix.imm_ptl.core.portal.Portal;

public final class IPPortalLookup {
    private IPPortalLookup() {
    }

    /**
     * The portals in the level, on either side, whose box touches the box and that the filter
     * takes; never null.
     */
    public static List<Portal> touching(Level level, AABB box, Predicate<Portal> filter) {
        List<Portal> found = new java.util.ArrayList<>();
        McHelper.traverseEntitiesByBox(Portal.class, level, box, IPGlobal.maxNormalPortalRadius, portal -> {
            if (filter.test(portal)) {
                found.add(portal);
            }
            return null;
        });
        return found;
    }
}
