/*
 * Wraps the calls into IPSablePortalSyncClient and catches every failure. A failure showing that
 * the client half cannot be used sets a volatile flag that short-circuits later calls for the rest
 * of the session. Other failures are logged once and the call is tried again next time. A
 * per-thread depth counter marks nested force-redirect sections between begin and end calls.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import net.minecraft.network.protocol.Packet;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

/**
 * The through-portal craft animation, behind the compat layer.
 * <p>Calls into {@link IPSablePortalSyncClient} are guarded: once a failure shows the client half
 * is unavailable on this side, the features using it are disabled for the session.</p>
 **/
public final class IPSablePortalSync {
	private static final Logger LOGGER = LogUtils.getLogger();
	
	/** {@link #beginForceRedirect}/{@link #endForceRedirect} nesting depth per thread. */
	private static final ThreadLocal<int[]> FORCE_REDIRECT = ThreadLocal.withInitial(() -> new int[1]);
	
	/** so an unexpected client-half failure is logged only once. */
	private static boolean clientErrorLogged = false;
	
	/** set once the client half is found unavailable. */
	private static volatile boolean clientHalfAbsent = false;
	
	private IPSablePortalSync() {
	}
	
	/**
	 * Returns {@code true} if the failure shows the client half is unavailable: a
	 * {@link LinkageError} or an "invalid dist" message anywhere in the cause chain.
	 */
	private static boolean isAbsent(Throwable error) {
		// The whole cause chain is searched, so a LinkageError wrapped in another exception still
		// counts as absent.
		for (Throwable cause = error; cause != null; cause = cause.getCause()) {
			if (cause instanceof LinkageError) return true;
			String message = cause.getMessage();
			// message of a class loaded on the wrong dist
			if (message != null && message.contains("invalid dist")) return true;
			// Stops if getCause hands back the same throwable, which would otherwise loop forever.
			if (cause.getCause() == cause) break;
		}
		return false;
	}
	
	/**
	 * Returns true when the failure was classed as absence and the flag was set; the caller then
	 * returns without its own logging.
	 */
	private static boolean noteFailure(Throwable error, String feature) {
		if (isAbsent(error)) {
			clientHalfAbsent = true;
			if (FMLEnvironment.dist.isDedicatedServer()) {
				// an absent client half is expected on a dedicated server
				LOGGER.debug(
						"[IPShipThroughPortal] client half absent on this side (normal on a dedicated "
						+ "server); {} disabled for this session: {}", feature, error.toString());
			}
			else {
				LOGGER.warn(
						"[IPShipThroughPortal] {} disabled for this session: {}", feature, error.toString());
			}
			return true;
		}
		return false;
	}
	
	public static void beginForceRedirect() {
		FORCE_REDIRECT.get()[0]++;
	}
	
	public static void endForceRedirect() {
		int[] depth = FORCE_REDIRECT.get();
		// An unmatched end leaves the depth at zero instead of going negative. Example: begin,
		// begin, end leaves depth 1, so isForceRedirect is still true.
		if (depth[0] > 0) depth[0]--;
	}
	
	public static boolean isForceRedirect() {
		return FORCE_REDIRECT.get()[0] > 0;
	}
	
	/**
	 * Ticks the portal-side worlds through the client half, unless it is known to be absent.
	 */
	public static void tickPortalSideWorlds() {
		if (clientHalfAbsent) return;
		try {
			IPSablePortalSyncClient.tickPortalSideWorlds();
		}
		catch (Throwable e) {
			// A failure not classed as absence leaves the flag unset, so the next tick tries
			// again; only the first such failure is logged.
			if (noteFailure(e, "portal-side craft animation")) return;
			if (!clientErrorLogged) {
				clientErrorLogged = true;
				LOGGER.warn(
						"[IPShipThroughPortal] portal-side tick unavailable; craft will not animate "
						+ "through portals: {}", e.toString());
			}
		}
	}
	
	public static boolean handleClientRedirected(int dimId, Packet<?> packet) {
		if (clientHalfAbsent) return false;
		try {
			return IPSablePortalSyncClient.handle(dimId, packet);
		}
		catch (Throwable e) {
			// Returning false on any failure reports the packet as not handled here.
			if (noteFailure(e, "cross-portal craft display")) return false;
			if (!clientErrorLogged) {
				clientErrorLogged = true;
				LOGGER.error(
						"[IPShipThroughPortal] client-side apply failed; craft will not show through "
						+ "portals: {}", e.toString(), e);
			}
			return false;
		}
	}
	
}
