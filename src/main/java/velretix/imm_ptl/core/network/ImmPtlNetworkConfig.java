/*
 * The mod's payloads: remote calls both ways and redirected packets to the client, registered
 * with their handlers when NeoForge asks for them.
 */
package velretix.imm_ptl.core.network;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import velretix.q_misc_util.api.McRemoteProcedureCall;

public final class ImmPtlNetworkConfig {
    private ImmPtlNetworkConfig() {
    }

    public static void init(IEventBus modBus) {
        modBus.addListener(RegisterPayloadHandlersEvent.class, event -> event.registrar("1")
            .playToClient(McRemoteProcedureCall.TO_CLIENT, (call, context) -> context.enqueueWork(
                () -> McRemoteProcedureCall.invoke(call.methodPath(), call.args())))
            .playToServer(McRemoteProcedureCall.TO_SERVER, (call, context) -> context.enqueueWork(() -> {
                Object[] args = new Object[call.args().length + 1];
                args[0] = context.player();
                System.arraycopy(call.args(), 0, args, 1, call.args().length);
                McRemoteProcedureCall.invoke(call.methodPath(), args);
            }))
            .playToClient(PacketRedirection.Payload.TYPE, PacketRedirection::handleOnClient));
    }

    /**
     * The client's half: its payload handlers are registered with the server's by init, on the
     * mod bus both sides share, so the client has nothing more to register.
     */
    public static void initClient() {
    }
}
