// Stand-in for NeoForge's PayloadRegistrar: registers the handler of each mod payload type and the
// side it is played to. The in-memory connection carries payload objects unencoded, so no codec is
// taken.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, handler, true);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, handler, false);
        return this;
    }
}
