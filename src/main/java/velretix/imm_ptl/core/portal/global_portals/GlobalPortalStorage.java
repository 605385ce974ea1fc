/*
 * The global portals of each dimension: world-spanning portals that are kept here rather than as
 * entities in chunks.
 */
package velretix.imm_ptl.core.portal.global_portals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

import velretix.imm_ptl.core.portal.Portal;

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
}
