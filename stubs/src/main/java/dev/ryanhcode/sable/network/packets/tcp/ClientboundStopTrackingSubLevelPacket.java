// Stand-in for Sable's stop-tracking payload: the client drops the ship of that plot coordinate.
package dev.ryanhcode.sable.network.packets.tcp;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClientboundStopTrackingSubLevelPacket(long plot) implements CustomPacketPayload {
    public static final Type<ClientboundStopTrackingSubLevelPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sable", "stop_tracking"));

    @Override
    public Type<ClientboundStopTrackingSubLevelPacket> type() {
        return TYPE;
    }
}
