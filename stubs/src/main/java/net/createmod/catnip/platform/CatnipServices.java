// Stand-in for Catnip's CatnipServices: the platform services; here the network, which keeps the
// packets sent to each player (there is no connection to send them on).
package net.createmod.catnip.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class CatnipServices {
    public static final Network NETWORK = new Network();

    private CatnipServices() {
    }

    public static final class Network {
        private final Map<ServerPlayer, List<Object>> sent = new WeakHashMap<>();

        public void sendToClient(ServerPlayer player, Object packet) {
            sent.computeIfAbsent(player, p -> new ArrayList<>()).add(packet);
        }

        private final List<Object> toServer = new ArrayList<>();

        /** Sends to every player in the entity's level (the players that track it). */
        public void sendToClientsTrackingEntity(Entity entity, Object packet) {
            for (Player player : entity.level().players()) {
                if (player instanceof ServerPlayer serverPlayer) {
                    sendToClient(serverPlayer, packet);
                }
            }
        }

        public void sendToServer(Object packet) {
            toServer.add(packet);
        }

        public List<Object> sentToServer() {
            return toServer;
        }

        public List<Object> sentTo(ServerPlayer player) {
            return sent.getOrDefault(player, List.of());
        }
    }
}
