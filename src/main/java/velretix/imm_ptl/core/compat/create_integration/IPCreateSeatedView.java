/*
 * Client-side seat and camera placement for a passenger whose Create carriage is partway through a
 * portal. It only acts when IPCreateCarriageCrossing.STOCK is false and
 * IPCreateCarriageCrossingClient reports a crossing for the carriage. onSeated re-runs the
 * carriage's own rider positioning and rewrites the player's previous-tick position so that
 * interpolation moves with the carriage instead of snapping. of is called with the frame's partial
 * tick; once the eye has passed the portal plane, it pulls a view origin back to just behind the
 * plane and finds the portal between that origin and the eye.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.IPSeatedView;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalUtils;

/**
 * Where a passenger's camera goes while the carriage they ride is crossing a portal.
 */
public final class IPCreateSeatedView {
    
    /** How far past the plane the view origin is pushed. */
    private static final double ORIGIN_OFFSET = 0.05;
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    private IPCreateSeatedView() {}
    
    /**
     * Puts the rider back onto the carriage's seat while the carriage is crossing a portal.
     */
    public static void onSeated(LocalPlayer player, CarriageContraptionEntity carriage) {
        // Both guards return early, so Create's stock seating is left untouched whenever no
        // crossing is active for this carriage.
        if (IPCreateCarriageCrossing.STOCK || IPCreateCarriageCrossingClient.crossingOf(carriage) == null) {
            return;
        }
        var before = player.position();
        carriage.positionRider(player);
        var after = player.position();
        // An unchanged position means positionRider had nothing to correct, so the previous-tick
        // values are left as they were.
        if (after.equals(before)) {
            return;
        }
        // move the previous position by the carriage's own motion so the rider's interpolation
        // follows the carriage
        double carriageX = carriage.getX() - carriage.xo;
        double carriageY = carriage.getY() - carriage.yo;
        double carriageZ = carriage.getZ() - carriage.zo;
        // The previous position is the current position minus the carriage's one-tick motion; e.g.
        // if the carriage moved 0.4 along x this tick and the rider now sits at x=10, xo becomes
        // 9.6, so the rider slides 0.4 along with the carriage instead of jumping from the old
        // seat spot.
        player.xo = after.x - carriageX;
        player.yo = after.y - carriageY;
        player.zo = after.z - carriageZ;
        // The xOld fields get the same values so that both sets of previous-position fields agree.
        player.xOld = player.xo;
        player.yOld = player.yo;
        player.zOld = player.zo;
        LOGGER.debug("[IPTrainRider] client: seated on carriage {} in {} at once: {} -> {}",
            carriage.getId(), carriage.level().dimension().location(), before, after
        );
    }
    
    /**
     * The portal and view origin to render the rider's view from while the ridden carriage is
     * crossing a portal. null when there isn't one.
     */
    @Nullable
    public static IPSeatedView.View of(float partialTick) {
        // Null means no special view; a View is returned only for a ridden carriage that is
        // crossing, with the eye already beyond the plane and a matching portal hit.
        var player = Minecraft.getInstance().player;
        if (
            IPCreateCarriageCrossing.STOCK || player == null
                || !(player.getVehicle() instanceof CarriageContraptionEntity carriage)
        ) {
            return null;
        }
        var crossing = IPCreateCarriageCrossingClient.crossingOf(carriage);
        if (crossing == null) {
            return null;
        }
        var eye = player.getEyePosition(partialTick);
        // The sign is flipped so that a positive depth means the eye has gone past the plane; e.g.
        // worldDepth of -0.3 gives a depth of 0.3.
        double depth = -crossing.worldDepth(eye);
        if (depth <= 0) {
            return null; // still on this side of the plane
        }
        // pushed back across the plane, a little past it
        var into = eye.add(crossing.via().toWorldDirection(crossing.keepNormal())
            .scale(depth + ORIGIN_OFFSET)
        );
        // The origin is the eye moved along the crossing's kept normal, turned into a world
        // direction by via(), by depth plus ORIGIN_OFFSET (depth 0.3 moves it 0.35). The ray from
        // there back to the eye only counts portals leading to the crossing portal's destination
        // dimension.
        var through = PortalUtils
            .raytracePortals(
                player.level(), into, eye, true,
                p -> p.getDestDim().equals(crossing.portal().getDestDim())
            )
            .map(hit -> (Portal) hit.getFirst())
            .orElse(null);
        // The View pairs the hit portal with the pulled-back origin; with no hit the result is
        // null.
        return through == null ? null : new IPSeatedView.View(through, into);
    }
}
