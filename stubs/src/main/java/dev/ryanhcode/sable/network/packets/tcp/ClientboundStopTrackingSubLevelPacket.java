// Stand-in for Sable's stop-tracking payload: the client drops the ship of that plot coordinate.
package dev.ryanhcode.sable.network.packets.tcp;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import foundry.veil.api.network.handler.PacketContext;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

public record ClientboundStopTrackingSubLevelPacket(long plot) implements CustomPacketPayload {
    public static final Type<ClientboundStopTrackingSubLevelPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sable", "stop_tracking"));

    @Override
    public Type<ClientboundStopTrackingSubLevelPacket> type() {
        return TYPE;
    }

    public void handle(PacketContext context) {
        if (context.level() instanceof ClientLevel level && ClientSubLevelContainer.getContainer(level) instanceof ClientSubLevelContainer container) {
            container.removeSubLevel(ChunkPos.getX(plot), ChunkPos.getZ(plot), SubLevelRemovalReason.REMOVED);
        }
    }
}
