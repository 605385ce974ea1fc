/*
 * Remote calls from the client to the server: the server runs the method the dotted path names
 * (see McRemoteProcedureCall) with the sending player first, then the arguments.
 */
package velretix.q_misc_util.api;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

public final class McRemoteProcedureCallClient {
    private McRemoteProcedureCallClient() {
    }

    public static void tellServerToInvoke(String methodPath, Object... args) {
        Minecraft.getInstance().getConnection().send(new ServerboundCustomPayloadPacket(
            new McRemoteProcedureCall.Payload(McRemoteProcedureCall.TO_SERVER, methodPath, args)));
    }
}
