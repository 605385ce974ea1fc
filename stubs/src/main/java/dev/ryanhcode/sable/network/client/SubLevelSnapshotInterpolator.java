// Stand-in for Sable's SubLevelSnapshotInterpolator: a client ship's buffer of received poses by
// game tick, oldest first; the client container moves the ship to the latest.
package dev.ryanhcode.sable.network.client;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.companion.math.Pose3dc;

public class SubLevelSnapshotInterpolator {
    public final List<Snapshot> buffer = new ArrayList<>();

    public record Snapshot(int gameTick, Pose3dc pose) {
    }
}
