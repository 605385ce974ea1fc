// Stand-in for Sable's holding chunk map (named SubLevelHoldingChunkMap here; callers never name
// its type): ships whose chunks unloaded, kept by id until they load again.
package dev.ryanhcode.sable.sublevel.storage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.jetbrains.annotations.Nullable;

public class SubLevelHoldingChunkMap {
    private final Map<UUID, ServerSubLevel> held = new LinkedHashMap<>();

    /** The held ship with this id, or null when none is held. */
    @Nullable
    public ServerSubLevel getHoldingSubLevel(UUID id) {
        return held.get(id);
    }

    public void hold(ServerSubLevel subLevel) {
        held.put(subLevel.getUniqueId(), subLevel);
    }

    public void release(UUID id) {
        held.remove(id);
    }

    /** Applies chunk loads and unloads to held ships; held ships wait for their id in the stand-in. */
    public void processChanges() {
    }
}
