// Stand-in for Sable's start-tracking payload: a ship the client is to show, its plot coordinate,
// id, plot square and block bounds, and pose.
package dev.ryanhcode.sable.network.packets.tcp;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

public record ClientboundStartTrackingSubLevelPacket(long plot, UUID id, ChunkPos plotMin, int plotChunks, BoundingBox3dc bounds, Pose3dc pose)
    implements CustomPacketPayload {
    public static final Type<ClientboundStartTrackingSubLevelPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sable", "start_tracking"));

    @Override
    public Type<ClientboundStartTrackingSubLevelPacket> type() {
        return TYPE;
    }
}
