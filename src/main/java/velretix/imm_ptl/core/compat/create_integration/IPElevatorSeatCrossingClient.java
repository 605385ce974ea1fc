/*
 * Each call checks whether the local player, seated on an elevator contraption copy, has moved his
 * eye past the plane of that copy's keep. If he has, he is remounted on the neighbouring copy in
 * the pulley's shaft chain. The neighbour is found through the pulley block entity's chain and
 * IPElevatorPortals.clientCopy. The seat mapping then moves to the new copy, position and last
 * position come from seatPlaces, the view is turned by yawTurn, and the server is told by a remote
 * call. Static fields remember the last crossing, so an immediate crossing back needs a deeper
 * margin.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.simibubi.create.content.contraptions.elevator.ElevatorPulleyBlockEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.McHelper;
import velretix.imm_ptl.core.compat.mixin_create.IPControlledContraptionAccessor;
import velretix.imm_ptl.core.render.context_management.RenderStates;
import velretix.imm_ptl.core.teleportation.ClientTeleportationManager;
import velretix.q_misc_util.api.McRemoteProcedureCallClient;

/**
 * The seated path. When a seated player's eye passes the keep plane of his
 * contraption, the client moves him onto the neighbouring contraption copy
 * and then tells the server which crossing happened.
 * <p>
 * The seat mapping is set on the far copy before the rider is seated on it,
 * and the rider keeps the same seat index.
 */
public final class IPElevatorSeatCrossingClient {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Class-name prefix for the server's remote callables; the method name is appended to it, as
     * with seatedCrossed below.
     */
    private static final String SERVER =
        "velretix.imm_ptl.core.compat.create_integration.IPElevatorPortals.RemoteCallables.";
    
    // How far the eye has to be past the plane before a crossing.
    private static final double MARGIN = 0.01;
    // Crossing straight back to the copy just left needs a deeper margin
    // within BACK_NANOS of the last crossing.
    private static final double BACK_MARGIN = 0.35;
    /**
     * 250 ms. The three fields below are written only by manage, after a crossing has gone
     * through.
     */
    private static final long BACK_NANOS = 250_000_000L;
    // The pair of the last crossing: (near copy, far copy).
    private static int lastFromId = -1;
    private static int lastToId = -1;
    private static long lastCrossNanos;
    
    private IPElevatorSeatCrossingClient() {
    }
    
    /**
     * Runs the crossing check for one frame and returns early, changing nothing, whenever a step
     * cannot find what it needs. The far copy's seat mapping is edited only after that copy has
     * been found, and the edit is undone if no seat place results. partialTicks selects the
     * interpolated eye position.
     */
    public static void manage(float partialTicks) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            return;
        }
        if (!(player.getVehicle() instanceof AbstractContraptionEntity from)) {
            return;
        }
        if (from.getContraption() == null) {
            return;
        }
        // The rider's seat index on the near copy; null if the mapping does not list him.
        Integer seat = from.getContraption().getSeatMapping().get(player.getUUID());
        IPElevatorPortals.Keep keep = IPElevatorPortals.keep(from);
        if (seat == null || keep == null) {
            return;
        }
        // How far the eye is out through the plane its contraption's keep slides along.
        Vec3 n = IPElevatorFramesClient.normalToWorld(from, new Vec3(0, keep.above() ? 1 : -1, 0));
        Vec3 point = IPElevatorFramesClient.pointToWorld(from, new Vec3(from.getX(), keep.planeY(), from.getZ()));
        // Distance of the eye beyond the plane, positive on the side away from n. Example: n = (0,
        // 1, 0), plane at y 64, eye at y 63.9 gives past = 0.1, above MARGIN, so the crossing goes
        // ahead; an eye at 64.005 gives -0.005 and nothing happens.
        double past = -n.dot(player.getEyePosition(partialTicks).subtract(point));
        if (past <= MARGIN) {
            return;
        }
        IPElevatorFarCopy.FarInfo far = IPElevatorPortals.farInfo(from);
        ResourceKey<Level> homeDim;
        BlockPos pulleyPos;
        int fromIndex;
        // A far copy knows its home pulley and chain index. The contraption driven directly by the
        // pulley counts as index -1, the home level. Any other contraption cannot be placed in the
        // chain.
        if (far != null) {
            homeDim = far.homeDim();
            pulleyPos = far.pulleyPos();
            fromIndex = far.index();
        } else if (from instanceof IPControlledContraptionAccessor controlled
            && controlled.ip_getControllerPos() != null) {
            homeDim = from.level().dimension();
            pulleyPos = controlled.ip_getControllerPos();
            fromIndex = -1;
        } else {
            return;
        }
        // A keep above leads one step further along the chain and one below leads one step back;
        // from -1 above gives 0, the first shaft.
        int toIndex = keep.above() ? fromIndex + 1 : fromIndex - 1;
        ClientLevel homeLevel = ClientWorldLoader.getOptionalWorld(homeDim);
        if (homeLevel == null || !homeLevel.isLoaded(pulleyPos)) {
            return;
        }
        if (!(homeLevel.getBlockEntity(pulleyPos) instanceof ElevatorPulleyBlockEntity pulley)) {
            return;
        }
        List<IPElevatorShaft> chain = ((IPElevatorPulley) pulley).ip$chain();
        // Valid indexes run from -1 (home) to chain.size() - 1. With a two-shaft chain, a keep
        // above copy 1 (toIndex 2) ends the check here.
        if (toIndex < -1 || toIndex >= chain.size() || fromIndex >= chain.size()) {
            return;
        }
        AbstractContraptionEntity to = IPElevatorPortals.clientCopy(homeLevel, pulleyPos, toIndex);
        if (to == null || to.isRemoved() || to.getContraption() == null) {
            return;
        }
        if (!(to.level() instanceof ClientLevel toWorld)) {
            return;
        }
        // Right after a crossing, going straight back to the copy just left
        // waits until the eye is well past the plane.
        if (to.getId() == lastFromId && from.getId() == lastToId
            && System.nanoTime() - lastCrossNanos < BACK_NANOS && past <= BACK_MARGIN) {
            return;
        }
        // Index -1 has no shaft; yawTurn treats a null shaft as no rotation.
        IPElevatorShaft fromShaft = fromIndex < 0 ? null : chain.get(fromIndex);
        IPElevatorShaft toShaft = toIndex < 0 ? null : chain.get(toIndex);
        ClientLevel fromWorld = mc.level;
        // The view turns with the contraption.
        float turn = yawTurn(from, to, fromShaft, toShaft);
        // Give the rider the same seat on the far copy before he is seated on it.
        Map<UUID, Integer> toSeats = new HashMap<>(to.getContraption().getSeatMapping());
        toSeats.put(player.getUUID(), seat);
        to.getContraption().setSeatMapping(toSeats);
        // Where his feet are on the far copy.
        Vec3[] seatPlaces = seatPlaces(to, player);
        // The far copy gives no passenger position, so the seat entry just added is removed again
        // and the rider stays where he is.
        if (seatPlaces == null) {
            Map<UUID, Integer> undo = new HashMap<>(to.getContraption().getSeatMapping());
            undo.remove(player.getUUID());
            to.getContraption().setSeatMapping(undo);
            return;
        }
        Vec3 newPos = seatPlaces[0];
        Vec3 newLastPos = seatPlaces[1];
        // The view angles and their last-tick values are captured before the dismount and written
        // back after the remount, each yaw plus turn; pitch is restored unchanged.
        float yRot = player.getYRot();
        float yRotO = player.yRotO;
        float xRot = player.getXRot();
        float xRotO = player.xRotO;
        float headRot = player.getYHeadRot();
        float headRotO = player.yHeadRotO;
        float bodyRot = player.yBodyRot;
        float bodyRotO = player.yBodyRotO;
        player.stopRiding();
        // Drop the rider from the near copy's seat mapping.
        Map<UUID, Integer> fromSeats = new HashMap<>(from.getContraption().getSeatMapping());
        fromSeats.remove(player.getUUID());
        from.getContraption().setSeatMapping(fromSeats);
        // Across levels the player is moved by his eye position, which is the new feet plus the
        // eye offset.
        if (fromWorld != toWorld) {
            ClientTeleportationManager.changePlayerDimension(player, fromWorld, toWorld,
                newPos.add(McHelper.getEyeOffset(player))
            );
        }
        // Both the current and the last-tick position are set, so this frame interpolates between
        // the two seat places and not from where he sat on the near copy.
        McHelper.setPosAndLastTickPos(player, newPos, newLastPos);
        McHelper.updateBoundingBox(player);
        // The second argument forces the mount.
        player.startRiding(to, true);
        // On a ship, restate both the position and the box after mounting.
        if (IPElevatorFrames.isOnShip(to)) {
            McHelper.setPosAndLastTickPos(player, newPos, newLastPos);
            McHelper.updateBoundingBox(player);
        }
        player.setYRot(yRot + turn);
        player.yRotO = yRotO + turn;
        player.setXRot(xRot);
        player.xRotO = xRotO;
        player.setYHeadRot(headRot + turn);
        player.yHeadRotO = headRotO + turn;
        player.yBodyRot = bodyRot + turn;
        player.yBodyRotO = bodyRotO + turn;
        // Render information for this frame is refreshed after the move, with the same
        // partialTicks.
        RenderStates.updatePreRenderInfo(partialTicks);
        // The crossing is reported with the home dimension, the pulley position and both chain
        // indexes, after the client has already moved.
        McRemoteProcedureCallClient.tellServerToInvoke(
            SERVER + "seatedCrossed", homeDim, pulleyPos, fromIndex, toIndex
        );
        // Recorded for the back check above: a return from to to from within BACK_NANOS needs past
        // above BACK_MARGIN instead of MARGIN.
        lastFromId = from.getId();
        lastToId = to.getId();
        lastCrossNanos = System.nanoTime();
        LOGGER.info(
            "[IPElevator] client: seated, crossed from {} {} to {} {} at the plane{}",
            fromWorld.dimension().location(), from.getId(), toWorld.dimension().location(), to.getId(),
            turn == 0 ? "" : String.format(Locale.ROOT, ", view turned %.1f degrees", turn)
        );
    }
    
    /**
     * Yaw difference between the two contraption copies, wrapped to
     * [-180, 180); differences below 0.001 degrees count as no turn.
     */
    private static float yawTurn(
        AbstractContraptionEntity from, AbstractContraptionEntity to,
        @Nullable IPElevatorShaft fromShaft, @Nullable IPElevatorShaft toShaft
    ) {
        // A unit +X vector is brought back into the pulley's frame through the near shaft, then
        // out through the far shaft; a null shaft (index -1) leaves it as it is. The yaw of the
        // result minus the yaw of +X is the view turn, so a raw difference of 270 wraps to -90.
        Vec3 x = new Vec3(1, 0, 0);
        Vec3 inPulleyFrame = fromShaft == null ? x : fromShaft.unturn(x);
        Vec3 inTo = toShaft == null ? inPulleyFrame : toShaft.turn(inPulleyFrame);
        double turn = yawOf(inTo) - yawOf(x);
        double wrapped = Mth.wrapDegrees(turn);
        return Math.abs(wrapped) < 1.0e-3 ? 0f : (float) wrapped;
    }
    
    /**
     * His feet and last feet on the far copy, in world coordinates. null if
     * the far contraption gives no passenger position.
     */
    static Vec3 @Nullable [] seatPlaces(AbstractContraptionEntity vehicle, Entity rider) {
        // Partial tick 1 takes the vehicle's placement at the current tick.
        Vec3 seat = vehicle.getPassengerPosition(rider, 1);
        if (seat == null) {
            return null;
        }
        // Example: the copy moved from y 10 to y 10.5 this tick, so before lies 0.5 below now.
        Vec3 now = seat.add(0, riderOffset(rider), 0);
        // The seat moved with its contraption this tick; the last position moves with it.
        Vec3 before = now.subtract(vehicle.position().subtract(vehicle.xo, vehicle.yo, vehicle.zo));
        // Transformed at the eyes, then brought back to the feet.
        Vec3 eye = new Vec3(0, rider.getEyeHeight(), 0);
        return new Vec3[]{
            IPElevatorFramesClient.pointToWorld(vehicle, now.add(eye)).subtract(eye),
            IPElevatorFramesClient.pointToWorld(vehicle, before.add(eye)).subtract(eye)
        };
    }
    
    /**
     * The rider's height above the seat position: the seat offset, and
     * 0.125 lower for riders that are not contraptions.
     */
    static double riderOffset(Entity rider) {
        return SeatEntity.getCustomEntitySeatOffset(rider)
            + (rider instanceof AbstractContraptionEntity ? 0d : -1d / 8d);
    }
    
    /**
     * Minecraft-style yaw of a horizontal vector: +Z gives 0 and +X gives -90 degrees.
     */
    private static double yawOf(Vec3 v) {
        return Math.toDegrees(Math.atan2(-v.x, v.z));
    }
    
}
