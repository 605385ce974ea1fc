// Stand-in for Sable's start-tracking payload: a ship the client is to show, its plot coordinate,
// id, plot square and block bounds, and pose. Handling it on the client adds the ship's copy to the
// level's container.
package dev.ryanhcode.sable.network.packets.tcp;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import foundry.veil.api.network.handler.PacketContext;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

public record ClientboundStartTrackingSubLevelPacket(long plotCoordinate, UUID subLevelID, ChunkPos plotMin, int plotChunks, BoundingBox3dc bounds, Pose3dc pose)
    implements CustomPacketPayload {
    public static final Type<ClientboundStartTrackingSubLevelPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sable", "start_tracking"));

    @Override
    public Type<ClientboundStartTrackingSubLevelPacket> type() {
        return TYPE;
    }

    public void handle(PacketContext context) {
        if (context.level() instanceof ClientLevel level) {
            ClientSubLevelContainer container = ClientSubLevelContainer.getContainer(level);
            if (container == null) {
                container = new ClientSubLevelContainer(level);
            }
            container.addSubLevel(new ClientSubLevel(level, subLevelID, plotMin, plotChunks, bounds, pose));
        }
    }
}
