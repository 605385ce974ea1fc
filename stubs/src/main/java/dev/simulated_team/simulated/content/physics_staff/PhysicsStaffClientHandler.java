// Stand-in for Simulated's PhysicsStaffClientHandler: the local player's drag session and the
// staff beams drawn for players, by player id; the staff's use, which drags the ship it hits, and
// the client tick, which ends a drag whose ship is gone.
package dev.simulated_team.simulated.content.physics_staff;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public class PhysicsStaffClientHandler {
    @Nullable
    private ClientDragSession dragSession;
    private final Map<UUID, Beam> beams = new HashMap<>();

    @Nullable
    public ClientDragSession getDragSession() {
        return dragSession;
    }

    /** The local player uses the staff: it drags the ship its pick within RANGE hits. */
    public void use(LocalPlayer player) {
        HitResult hit = player.pick(PhysicsStaffItem.RANGE, 1f, false);
        SubLevel hitShip = hit.getType() == HitResult.Type.MISS ? null
            : Sable.HELPER.getContaining(player.level(), ((BlockHitResult) hit).getBlockPos());
        ClientSubLevel ship = hitShip instanceof ClientSubLevel ? (ClientSubLevel) hitShip : null;
        if (ship != null) {
            startDragging(player, ship, hit.getLocation());
        }
    }

    /** Drags the ship by a point of its plot, held at its distance from the eye and the ship's orientation. */
    public void startDragging(LocalPlayer player, ClientSubLevel ship, Vec3 plotPoint) {
        dragSession = new ClientDragSession(ship, new Vector3d(plotPoint.x, plotPoint.y, plotPoint.z),
            new Quaterniond(ship.logicalPose().orientation()),
            player.getEyePosition().distanceTo(ship.logicalPose().transformPosition(plotPoint)));
    }

    /** Each client tick: the drag ends when its ship is removed. */
    public void tick() {
        if (dragSession != null && dragSession.dragSubLevel().isRemoved()) {
            dragSession = null;
        }
    }

    /** The local drag: the ship, the anchor on its plot, the held orientation and the distance from the eye. */
    public static class ClientDragSession {
        private final SubLevel dragSubLevel;
        private final Vector3d dragLocalAnchor;
        private final Quaterniond dragOrientation;
        private double distance;

        public ClientDragSession(SubLevel dragSubLevel, Vector3d dragLocalAnchor, Quaterniond dragOrientation, double distance) {
            this.dragSubLevel = dragSubLevel;
            this.dragLocalAnchor = dragLocalAnchor;
            this.dragOrientation = dragOrientation;
            this.distance = distance;
        }

        public SubLevel dragSubLevel() {
            return dragSubLevel;
        }

        public Vector3d dragLocalAnchor() {
            return dragLocalAnchor;
        }

        public Quaterniond dragOrientation() {
            return dragOrientation;
        }

        public double distance() {
            return distance;
        }

        public void setDistance(double distance) {
            this.distance = distance;
        }
    }

    /** A staff beam: its end now, last frame and as the server last sent it. */
    public static class Beam {
        private Vec3 end = Vec3.ZERO;
        private Vec3 previousEnd = Vec3.ZERO;
        private Vec3 serverEnd = Vec3.ZERO;
    }
}
