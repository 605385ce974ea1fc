// Stand-in for Simulated's PhysicsStaffServerHandler: a level's drags of ships by players with the
// physics staff, each with the dragged ship, its plot anchor, the goal relative to the player and
// the orientation it is held at; its tick ends the drags whose player is gone.
package dev.simulated_team.simulated.content.physics_staff;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerLevel;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class PhysicsStaffServerHandler {
    private static final Map<ServerLevel, PhysicsStaffServerHandler> HANDLERS = new WeakHashMap<>();

    private final ServerLevel level;
    private final Map<UUID, DragSession> draggingSessions = new HashMap<>();

    private PhysicsStaffServerHandler(ServerLevel level) {
        this.level = level;
    }

    public static PhysicsStaffServerHandler get(ServerLevel level) {
        return HANDLERS.computeIfAbsent(level, PhysicsStaffServerHandler::new);
    }

    /** The player starts (or goes on) dragging the ship of this level. */
    public void drag(UUID player, UUID ship, Vector3dc playerRelativeGoal, Vector3dc plotAnchor, Quaterniondc orientation) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null && container.getSubLevel(ship) instanceof ServerSubLevel subLevel) {
            draggingSessions.put(player, new DragSession(subLevel, new Vector3d(plotAnchor), new Vector3d(playerRelativeGoal), new Quaterniond(orientation)));
        }
    }

    public void stopDragging(UUID player) {
        draggingSessions.remove(player);
    }

    /** Each server tick: a drag whose player is not in this level ends. */
    public void tick() {
        for (UUID player : List.copyOf(draggingSessions.keySet())) {
            if (level.getPlayerByUUID(player) == null) {
                stopDragging(player);
            }
        }
    }

    public static class DragSession {
        private final ServerSubLevel subLevel;
        private final Vector3d plotAnchor;
        private final Vector3d playerRelativeGoal;
        private final Quaterniond orientation;

        DragSession(ServerSubLevel subLevel, Vector3d plotAnchor, Vector3d playerRelativeGoal, Quaterniond orientation) {
            this.subLevel = subLevel;
            this.plotAnchor = plotAnchor;
            this.playerRelativeGoal = playerRelativeGoal;
            this.orientation = orientation;
        }
    }
}
