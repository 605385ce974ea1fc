/*
 * A laser beam traced through portals: its legs, one per world segment, the first from the laser
 * block and each later one behind the portal the one before ends at. A laser's behaviour holds its
 * trace (Holder), traced again each tick through the visible, unmirrored portals the beam meets.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.mojang.datafixers.util.Pair;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.sable_straddle.IPPortalIsometry;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalUtils;
import velretix.q_misc_util.my_util.RayTraceResult;

public final class IPLaserPortals {
    /** A beam between facing portals ends after this many legs. */
    private static final int MAX_LEGS = 16;
    /** Past a portal the next leg is searched from this far along, so the portal it left is not met again. */
    private static final double NUDGE = 1.0E-4;

    private IPLaserPortals() {
    }

    /**
     * The beam from start along direction, range blocks long, leg by leg through the portals it
     * meets; null when it meets none.
     */
    @Nullable
    public static Trace trace(Level level, Vec3 start, Vec3 direction, double range) {
        List<Leg> legs = new ArrayList<>();
        IPPortalIsometry fromSource = IPPortalIsometry.IDENTITY;
        Vec3 from = start;
        Vec3 dir = direction.normalize();
        double left = range;
        while (level != null && left > 0 && legs.size() < MAX_LEGS) {
            Vec3 probe = legs.isEmpty() ? from : from.add(dir.scale(NUDGE));
            Vec3 end = from.add(dir.scale(left));
            Optional<Pair<Portal, RayTraceResult>> hit = PortalUtils.raytracePortals(level, probe, end, true,
                portal -> portal.isVisible() && IPPhysicsStaffPortals.isMappable(portal));
            if (hit.isEmpty()) {
                legs.add(new Leg(level, from, end, null, fromSource));
                break;
            }
            Portal portal = hit.get().getFirst();
            Vec3 to = hit.get().getSecond().hitPos();
            legs.add(new Leg(level, from, to, portal, fromSource));
            left -= from.distanceTo(to);
            from = portal.transformPoint(to);
            dir = portal.transformLocalVecNonScale(dir);
            fromSource = fromSource.then(IPPortalIsometry.of(portal));
            // A client follows the beam only into the worlds it already has.
            level = level.isClientSide() ? IPLaserPortalsClient.optionalWorld(portal.getDestDim()) : portal.getDestWorld();
        }
        return legs.size() > 1 ? new Trace(List.copyOf(legs)) : null;
    }

    /** A laser behaviour that keeps the portal trace of its beam; null while the beam meets no portal. */
    public interface Holder {
        @Nullable
        Trace ip$portalTrace();
    }

    /** The legs of a beam; leg 0 starts at the laser. */
    public record Trace(List<Leg> legs) {
    }

    /**
     * One world segment of a beam: from and to in level, the portal at to (null at the beam's end),
     * and the map from the laser block's own frame to this leg.
     */
    public record Leg(Level level, Vec3 from, Vec3 to, @Nullable Portal exit, IPPortalIsometry fromSource) {
    }
}
