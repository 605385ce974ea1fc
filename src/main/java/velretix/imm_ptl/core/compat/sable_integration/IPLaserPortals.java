/*
 * A laser beam traced through portals: its legs, one per world segment, the first from the laser
 * block and each later one behind the portal the one before ends at. A laser's behaviour holds its
 * trace (Holder).
 */
package velretix.imm_ptl.core.compat.sable_integration;

import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.sable_straddle.IPPortalIsometry;
import velretix.imm_ptl.core.portal.Portal;

public final class IPLaserPortals {
    private IPLaserPortals() {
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
