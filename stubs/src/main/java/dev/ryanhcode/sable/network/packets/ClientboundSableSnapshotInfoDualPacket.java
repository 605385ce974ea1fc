// Stand-in for Sable's snapshot-info payload: the time since the last snapshot and its id.
package dev.ryanhcode.sable.network.packets;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClientboundSableSnapshotInfoDualPacket(int elapsedMs, int snapshotId, boolean reset) implements CustomPacketPayload {
    public static final Type<ClientboundSableSnapshotInfoDualPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sable", "snapshot_info"));

    @Override
    public Type<ClientboundSableSnapshotInfoDualPacket> type() {
        return TYPE;
    }
}
