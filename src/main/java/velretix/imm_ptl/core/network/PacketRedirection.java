/*
 * Sends game packets "as if from" another dimension: the packet goes wrapped with that dimension's
 * id, and the client handles it with that dimension's world as its current one (a Sable payload
 * through IPSablePortalSync). While a
 * withForceRedirect task runs, every packet sent on its thread is wrapped
 * (MixinServerCommonPacketListenerImpl_Redirect).
 */
package velretix.imm_ptl.core.network;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientCommonPacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.sable_integration.IPSablePortalSync;
import velretix.q_misc_util.dimension.DimensionIntId;

public final class PacketRedirection {
    private static final ThreadLocal<ResourceKey<Level>> FORCED_DIMENSION = new ThreadLocal<>();

    /** A packet and the id of the dimension it is from. */
    public record Payload(int dimensionId, Packet<?> packet) implements CustomPacketPayload {
        public static final Type<Payload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("imm_ptl", "redirected"));

        @Override
        public Type<Payload> type() {
            return TYPE;
        }
    }

    private PacketRedirection() {
    }

    public static void sendRedirectedMessage(ServerPlayer player, ResourceKey<Level> dimension, Packet<ClientGamePacketListener> packet) {
        player.connection.send(createRedirectedMessage(dimension, packet));
    }

    public static Packet<ClientCommonPacketListener> createRedirectedMessage(ResourceKey<Level> dimension, Packet<?> packet) {
        return new ClientboundCustomPayloadPacket(new Payload(DimensionIntId.toId(dimension), packet));
    }

    public static void withForceRedirect(ServerLevel level, Runnable task) {
        ResourceKey<Level> outer = FORCED_DIMENSION.get();
        FORCED_DIMENSION.set(level.dimension());
        try {
            task.run();
        } finally {
            FORCED_DIMENSION.set(outer);
        }
    }

    /** The dimension packets sent now on this thread are redirected to, or null. */
    @Nullable
    public static ResourceKey<Level> getForceRedirectDimension() {
        return FORCED_DIMENSION.get();
    }

    /** On the client: handles the wrapped packet in its dimension's world. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void handleOnClient(Payload payload, IPayloadContext context) {
        if (ModList.get().isLoaded("sable") && IPSablePortalSync.handleClientRedirected(payload.dimensionId(), payload.packet())) {
            return;
        }
        ClientLevel world = ClientWorldLoader.getWorld(DimensionIntId.fromId(payload.dimensionId()));
        if (world != null) {
            ClientWorldLoader.withSwitchedWorld(world, () -> ((Packet) payload.packet()).handle(context.listener()));
        }
    }
}
