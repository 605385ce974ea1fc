/*
 * Portal look-ups around an entity or a point.
 */
package velretix.imm_ptl.core;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.global_portals.GlobalPortalStorage;

public final class IPMcHelper {
    private IPMcHelper() {
    }

    /**
     * The portals, global ones included, whose area comes within range of the entity.
     */
    public static Stream<Portal> getNearbyPortals(Entity center, double range) {
        return getNearbyPortalList(center.level(), center.position(), range, p -> true).stream();
    }

    /**
     * The portals the filter takes whose area comes within range of the point.
     */
    public static List<Portal> getNearbyPortalList(Level level, Vec3 pos, double range, Predicate<Portal> filter) {
        Predicate<Portal> near = p -> p.getDistanceToNearestPointInPortal(pos) <= range && filter.test(p);
        return Stream.concat(
            level.getEntitiesOfClass(Portal.class, new AABB(pos, pos).inflate(range), near).stream(),
            GlobalPortalStorage.getGlobalPortals(level).stream().filter(near)
        ).toList();
    }
}
