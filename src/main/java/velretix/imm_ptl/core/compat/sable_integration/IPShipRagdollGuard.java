/*
 * Wraps the optional Sable Player Ragdoll integration so that callers never touch ragdoll classes
 * directly. Every entry point first checks a cached mod-presence flag and only then calls
 * IPShipRagdollGuardImpl. Most calls also catch any Throwable and return a neutral result: false,
 * an empty list, or nothing, sometimes with a warning. The class also keeps a per-player table of
 * suppression expiries. suppressFor writes to it after a crossing, and the ragdoll-start listener
 * reads it through isSuppressed. For a hand-off, call unseatForHandoff before the move and pass
 * the list it returns to afterHandoff after the move.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.portal.Portal;

/**
 * Optional integration with Sable Player Ragdoll. A player's ragdoll is vetoed for a short time
 * after a ship portal crossing, and ragdolls and the players seated on them are carried through
 * portal hand-offs.
 *
 * The hard-typed ragdoll code lives in {@link IPShipRagdollGuardImpl}, which is reached only once
 * the mod is found loaded via {@link #isModPresent}, so no ragdoll class is resolved without it.
 */
public final class IPShipRagdollGuard {
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * How many ticks after a ship portal crossing the player's ragdoll stays suppressed.
	 */
	public static final long SUPPRESS_TICKS = 100;

	/**
	 * Maps a player UUID to the last server tick, inclusive, on which that player's ragdoll is
	 * vetoed. Every access synchronizes on the map itself.
	 */
	private static final Map<UUID, Long> SUPPRESS_UNTIL = new HashMap<>();
	/**
	 * Set once tryRegister has run, whether or not registration worked.
	 */
	private static boolean registered;
	/**
	 * checked and modPresent cache the single ModList lookup for the rest of the run.
	 */
	private static boolean checked;
	private static boolean modPresent;

	private IPShipRagdollGuard() {}

	/**
	 * Registers the ragdoll start and end listeners, if the ragdoll mod is loaded. Idempotent.
	 */
	public static void tryRegister() {
		if (registered) {
			return;
		}
		// The flag is set before the attempt, so a registration that throws is not tried again on
		// a later call.
		registered = true;
		try {
			if (!isModPresent()) {
				return;
			}
			IPShipRagdollGuardImpl.register();
			LOGGER.debug("[IPShipRagdoll] ragdoll suppression active during ship portal crossings");
		} catch (Throwable e) {
			// The mod is loaded but the integration did not engage.
			LOGGER.warn("[IPShipRagdoll] could not hook ragdoll events: {}", e.toString());
		}
	}

	/**
	 * Whether sable_player_ragdoll is loaded, checked once through {@code ModList}. Every call into
	 * {@link IPShipRagdollGuardImpl} is gated on this.
	 */
	private static boolean isModPresent() {
		if (!checked) {
			checked = true;
			try {
				// If this lookup throws, the mod counts as absent. Because checked is already set,
				// that answer is kept for every later call.
				modPresent = ModList.get().isLoaded("sable_player_ragdoll");
			} catch (Throwable e) {
				modPresent = false;
			}
		}
		return modPresent;
	}

	/**
	 * Whether the given sub-level is a ragdoll body. False when the mod is absent.
	 */
	public static boolean isRagdollSubLevel(final Object subLevel) {
		if (!isModPresent()) {
			return false;
		}
		try {
			return IPShipRagdollGuardImpl.isRagdollSubLevel(subLevel);
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * A player taken off a ragdoll seat before a hand-off, and the ragdoll's torso sub-level, so the
	 * player can be seated again afterwards.
	 */
	public record Seated(UUID player, UUID torso) {}

	/**
	 * Whether the given vehicle is a ragdoll seat entity. Safe without the mod like
	 * {@link #isRagdollSubLevel(Object)}.
	 */
	public static boolean isRagdollSeat(final Entity vehicle) {
		if (vehicle == null || !isModPresent()) {
			return false;
		}
		try {
			return IPShipRagdollGuardImpl.isRagdollSeat(vehicle);
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Takes every player off the ragdoll seats whose torso is in the given group, discarding the
	 * seat entities, and returns who was seated where. Must happen before the hand-off.
	 */
	public static List<Seated> unseatForHandoff(ServerLevel level, final Set<UUID> group) {
		if (!isModPresent()) {
			return List.of();
		}
		try {
			return IPShipRagdollGuardImpl.unseatForHandoff(level, group);
		} catch (Throwable e) {
			LOGGER.warn("[IPShipRagdoll] could not unseat ragdoll riders for a hand-off: {}", e.toString());
			return List.of();
		}
	}

	/**
	 * After the move: rebuilds the moved ragdolls in the destination and seats their riders again.
	 * {@code dest} may be null, in which case only the riders are handled.
	 */
	public static void afterHandoff(
		ServerLevel source, @Nullable ServerLevel dest, final Set<UUID> moved,
		final List<Seated> seated, Portal portal
	) {
		// If no sub-level moved and nobody was unseated, there is nothing to rebuild or reseat.
		if (!isModPresent() || (moved.isEmpty() && seated.isEmpty())) {
			return;
		}
		try {
			IPShipRagdollGuardImpl.afterHandoff(source, dest, moved, seated, portal);
		} catch (Throwable e) {
			LOGGER.warn("[IPShipRagdoll] could not finish a ragdoll's hand-off: {}", e.toString());
		}
	}

	/**
	 * Spawns a playerless ragdoll at the given position.
	 *
	 * @return a human-readable result line for the report
	 */
	public static String spawnDemo(ServerLevel level, Vec3 pos, Vec3 velocity) {
		if (!isModPresent()) {
			return "Sable Player Ragdoll is not loaded";
		}
		// This call has no try/catch, unlike the hand-off calls, so an exception from the
		// implementation reaches the caller; the same holds for describe.
		return IPShipRagdollGuardImpl.spawnDemo(level, pos, velocity);
	}

	/**
	 * The ragdoll report: for every ragdoll owner, its part blocks and their dimensions, how many of
	 * its joints are live, and where its torso is.
	 */
	public static List<String> describe(final MinecraftServer server) {
		if (!isModPresent()) {
			return List.of("Sable Player Ragdoll is not loaded");
		}
		return IPShipRagdollGuardImpl.describe(server);
	}

	/**
	 * Suppresses the player's ragdoll for {@link #SUPPRESS_TICKS} from {@code nowTick}. Does nothing
	 * when the mod is absent.
	 */
	public static void suppressFor(UUID playerId, long nowTick) {
		if (isModPresent()) {
			synchronized (SUPPRESS_UNTIL) {
				// A second crossing overwrites the entry, so the later expiry replaces the earlier
				// one. For example, a crossing at tick 1000 stores 1100.
				SUPPRESS_UNTIL.put(playerId, nowTick + SUPPRESS_TICKS);
			}
		}
	}

	/**
	 * Forget every timed suppression.
	 */
	static void reset() {
		synchronized (SUPPRESS_UNTIL) {
			SUPPRESS_UNTIL.clear();
		}
	}

	/** Whether the player's ragdoll is currently vetoed by a recent ship portal crossing. */
	public static boolean isSuppressed(UUID playerId, long nowTick) {
		synchronized (SUPPRESS_UNTIL) {
			// Fast path for the common case where nobody has crossed recently.
			if (SUPPRESS_UNTIL.isEmpty()) {
				return false;
			}
			// Prune in passing so the table cannot grow with every crossing ever made.
			SUPPRESS_UNTIL.values().removeIf(expiry -> expiry < nowTick);
			// After pruning, any entry that remains has expiry >= nowTick. For example, with a
			// stored value of 1100 the player is suppressed at tick 1100 and released at tick
			// 1101, when the entry is pruned.
			Long until = SUPPRESS_UNTIL.get(playerId);
			return until != null && until >= nowTick;
		}
	}
}
