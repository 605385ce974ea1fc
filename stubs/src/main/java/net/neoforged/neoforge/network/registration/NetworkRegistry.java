// Stand-in for NeoForge's NetworkRegistry: the payload handlers by type and side; a received
// payload goes to the handler registered for its type on the receiving side; one of a type no mod
// here registered (another mod's, whose own half the stand-ins leave out) is dropped.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.jetbrains.annotations.Nullable;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, IPayloadHandler<?>> TO_CLIENT = new HashMap<>();
    private static final Map<ResourceLocation, IPayloadHandler<?>> TO_SERVER = new HashMap<>();

    private NetworkRegistry() {
    }

    static void register(CustomPacketPayload.Type<?> type, IPayloadHandler<?> handler, boolean toClient) {
        (toClient ? TO_CLIENT : TO_SERVER).put(type.id(), handler);
    }

    /** Runs the handler of the payload's type on the side it arrived at; the sender is null on the client. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void handleModdedPayload(PacketListener listener, @Nullable Player sender, CustomPacketPayload payload) {
        IPayloadHandler handler = (sender == null ? TO_CLIENT : TO_SERVER).get(payload.type().id());
        if (handler == null) {
            return;
        }
        handler.handle(payload, new IPayloadContext() {
            @Override
            public PacketListener listener() {
                return listener;
            }

            @Override
            public Player player() {
                return sender;
            }
        });
    }
}
