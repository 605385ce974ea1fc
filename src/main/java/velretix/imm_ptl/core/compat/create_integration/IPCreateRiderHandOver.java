/*
 * Which copy of a carriage crossing a portal a seated rider belongs to: the one whose kept side of
 * the crossing plane holds the seat.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class IPCreateRiderHandOver {
    private IPCreateRiderHandOver() {
    }

    /** The contraption-local seat lies on the kept side of the crossing's plane, in the world. */
    public static boolean isOnOwnSide(CarriageContraptionEntity carriage, IPCreateCarriageCrossing.Crossing crossing, BlockPos seat) {
        Vec3 world = carriage.toGlobalVector(Vec3.atCenterOf(seat), 1);
        return crossing.worldDepth(world) >= 0;
    }
}
