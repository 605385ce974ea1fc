// Stand-in for Sable's snapshot payload: the poses and velocities of ships (named by their plot
// coordinate) at one snapshot of the level's tracking. Handling it on the client buffers each pose
// in its ship's interpolator at the snapshot's tick, the level's newest.
package dev.ryanhcode.sable.network.packets;

import java.util.List;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import foundry.veil.api.network.handler.PacketContext;

import net.minecraft.client.multiplayer.ClientLevel;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

public record ClientboundSableSnapshotDualPacket(int snapshotId, List<Entry> entries) implements CustomPacketPayload {
    public static final Type<ClientboundSableSnapshotDualPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sable", "snapshot"));

    public record Entry(long plot, Pose3dc pose, Vector3f linearVelocity, Vector3f angularVelocity) {
    }

    @Override
    public Type<ClientboundSableSnapshotDualPacket> type() {
        return TYPE;
    }

    public void handle(PacketContext context) {
        if (context.level() instanceof ClientLevel level && ClientSubLevelContainer.getContainer(level) instanceof ClientSubLevelContainer container) {
            for (Entry entry : entries) {
                for (SubLevel subLevel : container.getAllSubLevels()) {
                    if (subLevel.plotCoordinate() == entry.plot()) {
                        SubLevelSnapshotInterpolator interpolator = ((ClientSubLevel) subLevel).getInterpolator();
                        synchronized (interpolator.buffer) {
                            interpolator.buffer.add(new SubLevelSnapshotInterpolator.Snapshot(snapshotId, new Pose3d(entry.pose())));
                        }
                    }
                }
            }
            container.getInterpolation().mostRecentInterpolationTick = snapshotId;
        }
    }
}
