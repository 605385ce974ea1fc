/*
 * Forwards server start and stop, player logins and per-server ticks to IPShipPortalTraversalImpl,
 * but only when the Sable mod is present. init must run once to register the event listeners,
 * while tick is called from elsewhere every server tick. tick notices a new server by comparing it
 * with the weakly held last one and sets up that server's state before its first tick. Exceptions
 * are caught so neither a server start nor the tick loop is interrupted, and tick failures are
 * logged once per server.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import java.lang.ref.WeakReference;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;

/**
 * Ship portal traversal with sable. Does nothing when sable is not installed.
 */
public final class IPShipPortalTraversal {
	private static final Logger LOGGER = LogUtils.getLogger();
	
	/**
	 * Cached on first use by isSableLoaded; checkedSable marks that the lookup has been done.
	 */
	private static boolean sableLoaded = false;
	private static boolean checkedSable = false;
	
	/**
	 * Logged once per server, so a bad tick cannot fill the log.
	 */
	private static boolean errorLogged = false;
	
	/**
	 * The server the state was set up for, so a new server can be noticed. Held weakly so
	 * a stopped server is not kept alive.
	 */
	private static WeakReference<MinecraftServer> currentServer = new WeakReference<>(null);
	
	private IPShipPortalTraversal() {
	}
	
	public static void init() {
		// Cleared both when a server is about to start and after it stops, so state from one
		// server run does not carry into the next in the same process.
		NeoForge.EVENT_BUS.addListener(ServerAboutToStartEvent.class, e -> clearState());
		NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, e -> clearState());
		
		// Joining players are passed on to the traversal.
		NeoForge.EVENT_BUS.addListener(
			PlayerEvent.PlayerLoggedInEvent.class,
			event -> {
				if (!isSableLoaded()) {
					return;
				}
				
				if (event.getEntity() instanceof ServerPlayer sp) {
					IPShipPortalTraversalImpl.onPlayerJoined(sp);
				}
			}
		);
	}
	
	private static boolean isSableLoaded() {
		if (!checkedSable) {
			checkedSable = true;
			sableLoaded = ModList.get().isLoaded("sable");
			if (!sableLoaded) {
				LOGGER.debug("[IPShipPortal] sable not present; " +
					"ship portal traversal disabled");
			}
		}
		return sableLoaded;
	}
	
	private static void clearState() {
		try {
			if (!isSableLoaded()) {
				return;
			}
			// Resetting the flag lets the next server log its own first tick failure.
			errorLogged = false;
			IPShipPortalTraversalImpl.clearState();
		} catch (Throwable e) {
			// A throw here must not take the server start with it. The next tick's detection
			// will still catch a new server since currentServer will not match.
			LOGGER.error("[IPShipPortal] clearing the ship state failed: {}",
				e.toString(), e);
		}
	}
	
	public static void tick(MinecraftServer server) {
		try {
			if (!isSableLoaded()) {
				return;
			}
			// Also true on the first tick and after the weak reference is cleared, since get then
			// returns null; any server then counts as new.
			if (currentServer.get() != server) {
				// A new server: set up its state before ticking.
				currentServer = new WeakReference<>(server);
				IPShipPortalTraversalImpl.onServerStarted(server);
			}
			// Runs in the same call right after setup, so a new server's first tick already has
			// its state.
			IPShipPortalTraversalImpl.tick(server);
		} catch (Throwable e) {
			if (!errorLogged) {
				errorLogged = true;
				LOGGER.error("[IPShipPortal] ship tick failed (logged once per server): {}",
					e.toString(), e);
			}
		}
	}
	
}
