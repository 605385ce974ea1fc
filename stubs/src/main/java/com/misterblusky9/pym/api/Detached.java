// Stand-in for Create: Pocket Sized's Detached: the ships set down as held builds (on a hat stand),
// by id; adopt takes a ship in as one, close puts one away (packed as a case packs a ship).
package com.misterblusky9.pym.api;

import com.misterblusky9.pocket.pocket.PocketedSubLevelEvents;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

public final class Detached {
    private static final Map<UUID, ServerSubLevel> SHIPS = new HashMap<>();

    private Detached() {
    }

    public static ServerSubLevel adopt(ServerSubLevel ship) {
        SHIPS.put(ship.getUniqueId(), ship);
        return ship;
    }

    /** The build stops being detached and is packed, leaving its level; its packed record. */
    public static CompoundTag close(ServerSubLevel ship) {
        SHIPS.remove(ship.getUniqueId());
        return PocketedSubLevelEvents.pocket(ship);
    }

    public static boolean isDetached(SubLevel ship) {
        return SHIPS.containsKey(ship.getUniqueId());
    }

    @Nullable
    public static ServerSubLevel find(UUID id) {
        return SHIPS.get(id);
    }
}
