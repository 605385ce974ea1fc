// Stand-in for Simulated's ClientboundRopeDataPacket: the points of a rope the server simulates,
// sent to the clients. Handled, the rope's points are kept in the level of the player who got it.
package dev.simulated_team.simulated.network.packets.rope;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import foundry.veil.api.network.handler.ClientPacketContext;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record ClientboundRopeDataPacket(UUID rope, List<Vec3> points) implements CustomPacketPayload {
    public static final Type<ClientboundRopeDataPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("simulated", "rope_data"));
    private static final Map<Level, Map<UUID, List<Vec3>>> ROPES = new WeakHashMap<>();

    static {
        new PayloadRegistrar().playToClient(TYPE, (packet, context) -> packet.handle(() -> Minecraft.getInstance().player));
    }

    /** The points of the ropes the client keeps in the level, by rope. */
    public static Map<UUID, List<Vec3>> ropes(Level level) {
        return ROPES.computeIfAbsent(level, key -> new HashMap<>());
    }

    public void handle(ClientPacketContext context) {
        ropes(context.player().level()).put(rope, List.copyOf(points));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
