// Stand-in for Create: Pocket Sized's Detached: the ships set down as held builds (on a hat stand),
// by id; adopt takes a ship in as one.
package com.misterblusky9.pym.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import org.jetbrains.annotations.Nullable;

public final class Detached {
    private static final Map<UUID, ServerSubLevel> SHIPS = new HashMap<>();

    private Detached() {
    }

    public static ServerSubLevel adopt(ServerSubLevel ship) {
        SHIPS.put(ship.getUniqueId(), ship);
        return ship;
    }

    public static boolean isDetached(SubLevel ship) {
        return SHIPS.containsKey(ship.getUniqueId());
    }

    @Nullable
    public static ServerSubLevel find(UUID id) {
        return SHIPS.get(id);
    }
}
