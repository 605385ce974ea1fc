// Stand-in for Vista's mod class: the per-player data it attaches, here the extra view areas
// (the viewfinders a player watches through TVs); at its start it has the server refresh, each
// tick, the viewfinders every player watches.
package net.mehvahdjukaar.vista;

import java.util.Map;
import java.util.WeakHashMap;

import net.mehvahdjukaar.vista.common.chunk_tracking.ServerCameraChunkManager;
import net.mehvahdjukaar.vista.common.chunk_tracking.ServerExtraChunkViewData;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod("vista")
public final class VistaMod {
    public static final PlayerAttachment EXTRA_VIEW_AREAS = new PlayerAttachment();
    /** The chunk radius around a watched viewfinder that is sent to the player. */
    private static final int ZONE_RADIUS = 2;

    public VistaMod() {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> event.getServer().getPlayerList().getPlayers()
            .forEach(player -> ServerCameraChunkManager.refreshWatchedViewFinders(player, ZONE_RADIUS, true, false)));
    }

    /** Data attached to each player, made when first asked for. */
    public static final class PlayerAttachment {
        private final Map<Player, Object> values = new WeakHashMap<>();

        public Object getOrCreate(Player player) {
            return values.computeIfAbsent(player, p -> new ServerExtraChunkViewData());
        }

        public void remove(Player player) {
            values.remove(player);
        }
    }
}
