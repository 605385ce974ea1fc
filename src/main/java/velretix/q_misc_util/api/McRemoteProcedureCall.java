/*
 * Remote calls from the server to a player's client: the client runs the public static method
 * that a dotted path names ("<outer class>.RemoteCallables.<method>") with the arguments given, as
 * they are typed when passed. A call travels as a payload over the player's connection.
 * McRemoteProcedureCallClient makes calls the other way, where the server method gets the sending
 * player first.
 */
package velretix.q_misc_util.api;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public final class McRemoteProcedureCall {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final CustomPacketPayload.Type<Payload> TO_CLIENT =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("imm_ptl", "remote_call"));
    public static final CustomPacketPayload.Type<Payload> TO_SERVER =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("imm_ptl", "remote_call_to_server"));

    /** One call: the method's path and its arguments. */
    public record Payload(Type<Payload> type, String methodPath, Object[] args) implements CustomPacketPayload {
    }

    private McRemoteProcedureCall() {
    }

    public static void tellClientToInvoke(ServerPlayer player, String methodPath, Object... args) {
        player.connection.send(new ClientboundCustomPayloadPacket(new Payload(TO_CLIENT, methodPath, args)));
    }

    /**
     * Runs a received call: a public static method of a class named RemoteCallables whose
     * parameters take the arguments. A call that names no such method, or fails, is logged.
     */
    public static void invoke(String methodPath, Object[] args) {
        try {
            int dot = methodPath.lastIndexOf('.');
            Class<?> owner = classOf(methodPath.substring(0, dot));
            if (!owner.getSimpleName().equals("RemoteCallables")) {
                throw new IllegalArgumentException("not a remote callable");
            }
            String name = methodPath.substring(dot + 1);
            for (Method method : owner.getMethods()) {
                if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) && takes(method.getParameterTypes(), args)) {
                    method.invoke(null, args);
                    return;
                }
            }
            throw new NoSuchMethodException("no method taking " + Arrays.toString(args));
        } catch (InvocationTargetException e) {
            LOGGER.error("Remote call {} failed", methodPath, e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.error("Cannot run remote call {}: {}", methodPath, e.toString());
        }
    }

    /** The class of a dotted name, whose last parts may be nested classes. */
    private static Class<?> classOf(String dotted) throws ClassNotFoundException {
        String name = dotted;
        while (true) {
            try {
                return Class.forName(name, false, McRemoteProcedureCall.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                int dot = name.lastIndexOf('.');
                if (dot < 0) {
                    throw e;
                }
                name = name.substring(0, dot) + '$' + name.substring(dot + 1);
            }
        }
    }

    private static boolean takes(Class<?>[] parameters, Object[] args) {
        if (parameters.length != args.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            Class<?> type = MethodType.methodType(parameters[i]).wrap().returnType();
            if (args[i] == null ? parameters[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
