// Stand-in for Pym's ScaleNetwork: a ship's scale between server and clients. A resize sends the
// ship's scale to the players of its dimension (sendScale); a client asks for the scale of a ship it
// was not sent one for (ScaleHandshake), and the server answers from the asking player's level. The
// client takes each scale it is sent (ScaleState.receive).
package com.misterblusky9.pym.internal.network;

import com.misterblusky9.pym.internal.scale.ScaleState;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ScaleNetwork {
    /** A ship resized from one scale to another; clients snap to it when it is immediate. */
    public record ScalePayload(UUID ship, double from, double to, boolean immediate) implements CustomPacketPayload {
        public static final Type<ScalePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pym", "scale"));

        @Override
        public Type<ScalePayload> type() {
            return TYPE;
        }
    }

    /** A client's request for a ship's scale. */
    public record ScaleRequestPayload(UUID ship) implements CustomPacketPayload {
        public static final Type<ScaleRequestPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pym", "scale_request"));

        @Override
        public Type<ScaleRequestPayload> type() {
            return TYPE;
        }
    }

    private ScaleNetwork() {
    }

    public static void register() {
        new PayloadRegistrar()
            .playToClient(ScalePayload.TYPE, (payload, context) -> ScaleState.receive(payload.ship(), payload.from(), payload.to(), payload.immediate()))
            .playToServer(ScaleRequestPayload.TYPE, (payload, context) -> answerScaleRequest((ServerPlayer) context.player(), payload.ship()));
    }

    public static void sendScale(ServerSubLevel ship, double from, double to, boolean immediate) {
        PacketDistributor.sendToPlayersInDimension(ship.getLevel(), new ScalePayload(ship.getUniqueId(), from, to, immediate));
    }

    /** The ship's scale to the player, when the player's level holds the ship. */
    public static void answerScaleRequest(ServerPlayer player, UUID ship) {
        ServerSubLevelContainer container = ServerSubLevelContainer.getContainer(player.serverLevel());
        SubLevel found = container != null ? container.getSubLevel(ship) : null;
        if (found != null) {
            double scale = ScaleState.scaleOf(found);
            player.connection.send(new ClientboundCustomPayloadPacket(new ScalePayload(ship, scale, scale, false)));
        }
    }
}
