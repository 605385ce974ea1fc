/*
 * A world-spanning floor or ceiling portal that joins stacked dimensions: a floor connector faces
 * up, a ceiling connector faces down.
 */
package velretix.imm_ptl.core.portal.global_portals;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.portal.Portal;

public class VerticalConnectingPortal extends GlobalTrackedPortal {
    public static EntityType<VerticalConnectingPortal> ENTITY_TYPE = EntityType.Builder.<VerticalConnectingPortal>of(VerticalConnectingPortal::new, MobCategory.MISC)
        .sized(1, 1).fireImmune().build("ip_aeronautics:end_floor_portal");

    public enum ConnectorType {
        floor, ceil
    }

    public VerticalConnectingPortal(EntityType<?> type, Level level) {
        super(type, level);
    }

    /**
     * The level's connector of that kind, or null.
     */
    @Nullable
    public static Portal getConnectingPortal(Level level, ConnectorType type) {
        for (Portal portal : GlobalPortalStorage.getGlobalPortals(level)) {
            if (portal instanceof VerticalConnectingPortal
                && (type == ConnectorType.floor ? portal.getNormal().y > 0 : portal.getNormal().y < 0)) {
                return portal;
            }
        }
        return null;
    }
}
