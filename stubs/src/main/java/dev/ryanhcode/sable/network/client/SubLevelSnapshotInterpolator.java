// Stand-in for Sable's SubLevelSnapshotInterpolator: a client ship's buffer of received poses by
// game tick, oldest first; each tick it moves the ship to the pose at the interpolation pointer.
package dev.ryanhcode.sable.network.client;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

public class SubLevelSnapshotInterpolator {
    public final List<Snapshot> buffer = new ArrayList<>();
    private final SubLevel subLevel;

    public SubLevelSnapshotInterpolator(SubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public record Snapshot(int gameTick, Pose3dc pose) {
    }

    /**
     * Sets the ship's pose to the buffer's at the pointer: between the two snapshots around it, the
     * first before the start, the last past the end. Snapshots before the one at the pointer go.
     */
    public void tick(double pointer) {
        synchronized (buffer) {
            if (buffer.isEmpty()) {
                return;
            }
            while (buffer.size() > 1 && buffer.get(1).gameTick() <= pointer) {
                buffer.remove(0);
            }
            Snapshot from = buffer.get(0);
            Snapshot to = buffer.size() > 1 ? buffer.get(1) : from;
            double t = to == from ? 0 : Math.clamp((pointer - from.gameTick()) / (to.gameTick() - from.gameTick()), 0, 1);
            subLevel.updateLastPose();
            Pose3d pose = subLevel.logicalPose().set(from.pose());
            pose.position().lerp(to.pose().position(), t);
            pose.orientation().slerp(to.pose().orientation(), t);
            pose.scale().lerp(to.pose().scale(), t);
        }
    }
}
