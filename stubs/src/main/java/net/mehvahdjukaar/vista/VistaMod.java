// Stand-in for Vista's mod class: the per-player data it attaches, here the extra view areas
// (the viewfinders a player watches through TVs).
package net.mehvahdjukaar.vista;

import java.util.Map;
import java.util.WeakHashMap;

import net.mehvahdjukaar.vista.common.chunk_tracking.ServerExtraChunkViewData;
import net.minecraft.world.entity.player.Player;

public final class VistaMod {
    public static final PlayerAttachment EXTRA_VIEW_AREAS = new PlayerAttachment();

    private VistaMod() {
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
