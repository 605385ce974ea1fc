/*
 * What a seated rider looks through while the seat crosses a portal on a proxy: the portal and the
 * point the view crosses it at (IPStraddleSeatsClient.viewCrossing).
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.portal.Portal;

public final class IPStraddleSeatView {
    public record Crossing(Portal portal, Vec3 origin) {
    }

    private IPStraddleSeatView() {
    }

    @Nullable
    public static Crossing crossing(float partialTick) {
        return IPStraddleSeatsClient.viewCrossing(partialTick);
    }
}
