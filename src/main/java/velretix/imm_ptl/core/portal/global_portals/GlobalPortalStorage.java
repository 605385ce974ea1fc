/*
 * The global portals of each dimension: world-spanning portals that are kept here rather than as
 * entities in chunks. The server sends a level's list to the clients, whose world of that
 * dimension takes it in place of its own.
 */
package velretix.imm_ptl.core.portal.global_portals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.portal.Portal;
import velretix.q_misc_util.api.McRemoteProcedureCall;

public class GlobalPortalStorage {
    private static final Map<Level, GlobalPortalStorage> STORAGES = new WeakHashMap<>();

    public final List<Portal> data = new ArrayList<>();

    public static synchronized GlobalPortalStorage get(Level level) {
        return STORAGES.computeIfAbsent(level, l -> new GlobalPortalStorage());
    }

    /**
     * The global portals of the level, on the server or the client.
     */
    public static synchronized List<Portal> getGlobalPortals(Level level) {
        GlobalPortalStorage storage = STORAGES.get(level);
        return storage == null ? List.of() : List.copyOf(storage.data);
    }

    /**
     * Sends the level's global portals to every player's client.
     */
    public static void syncToClients(ServerLevel level) {
        ListTag portals = new ListTag();
        for (Portal portal : getGlobalPortals(level)) {
            CompoundTag tag = new CompoundTag();
            portal.save(tag);
            portals.add(tag);
        }
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            McRemoteProcedureCall.tellClientToInvoke(player,
                "velretix.imm_ptl.core.portal.global_portals.GlobalPortalStorage.RemoteCallables.receive", level.dimension(), portals);
        }
    }

    public static class RemoteCallables {
        /** The client's world of the dimension takes the global portals the server sent. */
        public static void receive(ResourceKey<Level> dimension, ListTag portals) {
            ClientLevel level = ClientWorldLoader.getWorld(dimension);
            if (level == null) {
                return;
            }
            List<Portal> received = new ArrayList<>();
            for (int i = 0; i < portals.size(); i++) {
                EntityType.create(portals.getCompound(i), level).ifPresent(portal -> received.add((Portal) portal));
            }
            synchronized (GlobalPortalStorage.class) {
                get(level).data.clear();
                get(level).data.addAll(received);
            }
        }
    }
}
