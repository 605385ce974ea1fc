/*
 * The seat-proxy entities each side knows of, by UUID. Entity-join listeners ask it from the
 * loading threads, so the sets are concurrent.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class IPSeatProxies {
    private static final Set<UUID> SERVER = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> CLIENT = ConcurrentHashMap.newKeySet();

    private IPSeatProxies() {
    }

    private static Set<UUID> of(boolean client) {
        return client ? CLIENT : SERVER;
    }

    public static void add(UUID id, boolean client) {
        of(client).add(id);
    }

    public static void remove(UUID id, boolean client) {
        of(client).remove(id);
    }

    public static void clear(boolean client) {
        of(client).clear();
    }

    public static boolean isServerProxy(UUID id) {
        return SERVER.contains(id);
    }
}
