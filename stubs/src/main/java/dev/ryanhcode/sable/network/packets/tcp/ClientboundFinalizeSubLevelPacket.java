// Stand-in for Sable's finalize payload: the server has sent all of a ship's plot. Handling it on
// the client builds the render data of the ship whose plot holds the plot coordinate.
package dev.ryanhcode.sable.network.packets.tcp;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import foundry.veil.api.network.handler.PacketContext;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

public record ClientboundFinalizeSubLevelPacket(long plotCoordinate) implements CustomPacketPayload {
    public static final Type<ClientboundFinalizeSubLevelPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sable", "finalize"));

    @Override
    public Type<ClientboundFinalizeSubLevelPacket> type() {
        return TYPE;
    }

    public void handle(PacketContext context) {
        if (context.level() != null && Sable.HELPER.getContaining(context.level(),
            new BlockPos(ChunkPos.getX(plotCoordinate) << 4, 0, ChunkPos.getZ(plotCoordinate) << 4)) instanceof ClientSubLevel ship) {
            ship.updateRenderData();
        }
    }
}
