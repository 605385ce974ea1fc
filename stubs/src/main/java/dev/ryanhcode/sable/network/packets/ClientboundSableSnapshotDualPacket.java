// Stand-in for Sable's snapshot payload: the poses and velocities of ships (named by their plot
// coordinate) at one snapshot of the level's tracking.
package dev.ryanhcode.sable.network.packets;

import java.util.List;

import dev.ryanhcode.sable.companion.math.Pose3dc;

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
}
