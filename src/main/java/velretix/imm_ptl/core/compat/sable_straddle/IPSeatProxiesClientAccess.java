/*
 * The client's seat proxies, registered from the client code into the common registry.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import java.util.UUID;

public final class IPSeatProxiesClientAccess {
    private IPSeatProxiesClientAccess() {
    }

    public static void add(UUID passenger) {
        IPSeatProxies.add(passenger, true);
    }

    public static void remove(UUID passenger) {
        IPSeatProxies.remove(passenger, true);
    }
}
