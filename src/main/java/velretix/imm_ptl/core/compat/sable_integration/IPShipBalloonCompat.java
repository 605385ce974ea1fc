/*
 * Balloons of a ship kept across a plot move. The tree names no class of the balloon mod, so a
 * ship's captured balloons are none and restoring them does nothing; neither ever throws.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class IPShipBalloonCompat {
    /** The balloons of a ship as captured before its move. */
    public static final class Captured {
        private Captured() {
        }
    }

    private static final Captured NONE = new Captured();

    private IPShipBalloonCompat() {
    }

    public static Captured capture(ServerLevel level, ServerSubLevel sub) {
        return NONE;
    }

    public static void restore(ServerLevel level, ServerSubLevel sub, Captured captured, BlockPos shift) {
    }
}
