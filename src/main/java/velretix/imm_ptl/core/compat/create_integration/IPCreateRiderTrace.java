/*
 * Logs a debug trace, once per render frame, of a player riding a Create train near a portal; the
 * trace is controlled by a system property read at class load. afterFrame must be called once per
 * client frame, because the statics keep the previous frame's dimension and vehicle, the last tick
 * spent on a train, the frames still to log and the lines written. A dimension or vehicle change
 * soon after riding opens a window of frames, and an eye close to the crossing portal keeps
 * logging frame by frame.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.IPSeatedView;

/**
 * A frame-by-frame trace of where a player riding a Create train stands and
 * looks while crossing a portal.
 *
 * <p>Off by default. Enable it with the system property
 * <code>ip_aeronautics.debug.riderTrace</code>. It logs one line per render
 * frame after a dimension or vehicle change shortly after riding a train, and
 * while the eye is near the portal of a carriage crossing: the eye, the eye
 * at the start of the tick, the depth against the crossing portal, the seat
 * view, whether the frame crossed a portal and the camera.</p>
 */
public final class IPCreateRiderTrace {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read once when the class loads, so setting the property later has no effect.
     */
    private static final boolean ENABLED =
        Boolean.getBoolean("ip_aeronautics.debug.riderTrace");
    // frames traced after a dimension or vehicle change
    private static final int AFTER_CHANGE = 60;
    // eye depth to the crossing portal below which frames are traced
    private static final double NEAR = 2.0;
    // the trace stops after this many lines
    private static final int MAX_LINES = 4000;
    private static ResourceKey<Level> lastDim;
    /**
     * -1 means no vehicle, the same value vehicleId uses.
     */
    private static int lastVehicle = -1;
    // game time the player last rode a train
    private static long lastRodeTrain = Long.MIN_VALUE;
    /**
     * Set to 60 by a change, raised to at least 1 near the portal, and lowered by one for each
     * logged frame.
     */
    private static int framesLeft;
    private static int lines;
    /**
     * Counts every frame while enabled, including frames that are not logged or have no player.
     */
    private static long frame;

    private IPCreateRiderTrace() {
    }

    /**
     * Run at the end of each client frame: decide whether this frame is worth
     * tracing, and, if so, log it.
     */
    public static void afterFrame(boolean crossPortal) {
        if (!ENABLED) {
            return;
        }
        frame++;
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        // Once 4000 lines are written, nothing more is logged until the game restarts.
        if (player == null || client.level == null || lines >= MAX_LINES) {
            return;
        }
        long time = client.level.getGameTime();
        Entity vehicle = player.getVehicle();
        boolean onTrain = vehicle instanceof CarriageContraptionEntity;
        if (onTrain) {
            lastRodeTrain = time;
        }
        ResourceKey<Level> dim = player.level().dimension();
        int vehicleId = vehicle == null ? -1 : vehicle.getId();
        // a change counts only within 40 ticks of riding a train
        boolean recentTrain = time - lastRodeTrain >= 0 && time - lastRodeTrain < 40;
        if ((dim != lastDim || vehicleId != lastVehicle) && recentTrain) {
            framesLeft = AFTER_CHANGE;
        }
        lastDim = dim;
        lastVehicle = vehicleId;

        float partialTick = client.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 eye = player.getEyePosition(partialTick);
        IPCreateCarriageCrossing.Crossing crossing =
            onTrain ? IPCreateCarriageCrossingClient.crossingOf(vehicle) : null;
        // The sign is flipped from worldDepth; NaN means there is no crossing, and Math.abs(NaN) <
        // NEAR is false anyway.
        double depth = crossing == null
            ? Double.NaN : -crossing.worldDepth(eye);
        // Near the portal this keeps logging one frame at a time without cutting short a longer
        // window opened by a change.
        if (crossing != null && Math.abs(depth) < NEAR) {
            framesLeft = Math.max(framesLeft, 1);
        }
        if (framesLeft <= 0) {
            return;
        }
        framesLeft--;
        lines++;

        IPSeatedView.View view = IPSeatedView.of(partialTick);
        Vec3 camera = client.gameRenderer.getMainCamera().getPosition();
        LOGGER.info(
            "[IPTrainRiderTrace] frame {} tick {} pt {} in {} level {} vehicle {}{} eye {} (tick before {}) depth {} portal {}{} seatView {} crossPortal {} camera {}",
            frame, time,
            String.format("%.2f", partialTick),
            dim.location(), client.level.dimension().location(),
            vehicleId,
            vehicle == null ? "" : " in " + vehicle.level().dimension().location(),
            fmt(eye), fmt(new Vec3(player.xo, player.yo + player.getEyeHeight(), player.zo)),
            Double.isNaN(depth) ? "-" : String.format("%.3f", depth),
            crossing == null ? "-" : crossing.portal().getId(),
            crossing != null && crossing.farHalf() ? " (far half)" : "",
            view == null ? "-" : view.portal().getId() + " from " + fmt(view.origin()),
            crossPortal,
            fmt(camera));
    }

    /**
     * Three decimals for each coordinate, as in the depth field.
     */
    private static String fmt(Vec3 v) {
        return String.format("(%.3f %.3f %.3f)", v.x, v.y, v.z);
    }
}
