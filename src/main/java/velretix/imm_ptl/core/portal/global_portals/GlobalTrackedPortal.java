/*
 * A global portal: kept in GlobalPortalStorage and seen from anywhere in its dimension.
 */
package velretix.imm_ptl.core.portal.global_portals;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import velretix.imm_ptl.core.portal.Portal;

public class GlobalTrackedPortal extends Portal {
    public GlobalTrackedPortal(EntityType<?> type, Level level) {
        super(type, level);
        isGlobalPortal = true;
    }
}
