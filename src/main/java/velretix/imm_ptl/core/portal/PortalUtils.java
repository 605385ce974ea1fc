/*
 * Ray casts against the portals of a level.
 */
package velretix.imm_ptl.core.portal;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.portal.global_portals.GlobalPortalStorage;
import velretix.q_misc_util.my_util.RayTraceResult;

public final class PortalUtils {
    private PortalUtils() {
    }

    /**
     * The nearest portal the segment passes through among those the filter takes, with where it
     * hits; global portals count too when includeGlobalPortals is set.
     */
    public static Optional<Pair<Portal, RayTraceResult>> raytracePortals(
        Level level, Vec3 from, Vec3 to, boolean includeGlobalPortals, Predicate<Portal> filter
    ) {
        List<Portal> candidates = new ArrayList<>(level.getEntitiesOfClass(Portal.class, new AABB(from, to).inflate(0.1), filter));
        if (includeGlobalPortals) {
            GlobalPortalStorage.getGlobalPortals(level).stream().filter(filter).forEach(candidates::add);
        }
        return candidates.stream()
            .map(portal -> {
                RayTraceResult hit = portal.rayTrace(from, to);
                return hit == null ? null : Pair.of(portal, hit);
            })
            .filter(pair -> pair != null)
            .min(Comparator.comparingDouble(pair -> pair.getSecond().fraction()));
    }
}
