/*
 * Measures, on the client, the pilot's reach to a walker's core block from inside the walker's
 * frame. It keeps one static session that pilotFor creates lazily when a measurement names a block
 * inside a ship. Server calls in RemoteCallables queue ship moves or fold portal maps into the
 * frame. distanceSquared applies a queued move only once the ship appears in its new level, and
 * reports the shifted core block back through a callback. controlsLevel uses the same session to
 * pick the level the controls are in.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.slf4j.Logger;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalIsometry;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalSimilarity;
import velretix.imm_ptl.core.portal.Portal;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * The client half of {@link IPWalkerPilot}: measures the reach to the walker's controls
 * from the walker's frame, following the walker and the pilot across portals.
 */
public final class IPWalkerPilotClient {
	private static final Logger LOGGER = LogUtils.getLogger();
	
	/**
	 * How many measurements a pending ship move waits for the ship to show up in its new
	 * level before the controls count as out of reach.
	 */
	private static final int MOVE_WAIT_TICKS = 100;
	
	/**
	 * The one walker being piloted.
	 */
	private static final class Pilot {
		/**
		 * Session fields are changed in place, unlike the server's immutable record.
		 */
		final UUID ship;
		/** The walker's core block in {@link #shipDim}. */
		BlockPos pos;
		ResourceKey<Level> shipDim;
		IPPortalSimilarity frame;
		
		/**
		 * A ship move announced by the server, applied once the ship is present in
		 * {@link #movedTo}.
		 */
		@Nullable
		IPPortalSimilarity pendingMove;
		@Nullable
		ResourceKey<Level> movedTo;
		/**
		 * Sum of the block shifts of all moves still pending; zero when none is pending.
		 */
		BlockPos shift = BlockPos.ZERO;
		int waited;
		
		Pilot(UUID ship, BlockPos pos, ResourceKey<Level> shipDim) {
			this.ship = ship;
			this.pos = pos;
			this.shipDim = shipDim;
			frame = IPPortalSimilarity.IDENTITY;
		}
	}
	
	@Nullable
	private static Pilot pilot;
	
	private IPWalkerPilotClient() {
	}
	
	/**
	 * @param setControls receives the walker's shifted core block once a pending ship
	 *                    move is applied
	 */
	public static double distanceSquared(
		Level level, Position at, BlockPos controls, Consumer<BlockPos> setControls,
		Measure measure
	) {
		// This may replace or clear the session when controls names a different block.
		Pilot current = pilotFor(level, controls);
		if (current == null) {
			// not on a ship: measure as usual
			return measure.distanceSquared(level, at, Vec3.atCenterOf(controls));
		}
		
		if (current.pendingMove != null) {
			if (shipIn(current.movedTo, current.ship) == null) {
				// the moved ship is not there yet: stay in reach for a while, then give up
				return ++current.waited <= MOVE_WAIT_TICKS ? 0.0 : Double.MAX_VALUE;
			}
			
			// the ship has arrived: apply the move
			current.frame = current.frame.then(current.pendingMove);
			current.shipDim = current.movedTo;
			current.pos = current.pos.offset(current.shift);
			current.pendingMove = null;
			current.movedTo = null;
			current.shift = BlockPos.ZERO;
			// The callback lets the caller store the shifted core block, so later calls match
			// current.pos.
			setControls.accept(current.pos);
			
			LOGGER.info("[IPWalker] piloting goes on with the walker on ship {} in {}",
				current.ship, current.shipDim.location());
		}
		
		// the ship's dimension may not be loaded on this client
		ClientLevel shipLevel = ClientWorldLoader.getOptionalWorld(current.shipDim);
		if (shipLevel == null) {
			// This falls back to measuring in the caller's level against the original block.
			return measure.distanceSquared(level, at, Vec3.atCenterOf(controls));
		}
		
		// the player's position seen from the walker's frame
		Position seen = current.frame == IPPortalSimilarity.IDENTITY ? at :
			current.frame.mapPoint(new Vec3(at.x(), at.y(), at.z()));
		
		return measure.distanceSquared(shipLevel, seen, Vec3.atCenterOf(current.pos));
	}
	
	/**
	 * The level the walker's controls are in: the ship's dimension while piloting them,
	 * otherwise {@code level}.
	 */
	public static Level controlsLevel(Level level, BlockPos controls) {
		Pilot current = pilot;
		// This matches only the current core block. After a move is applied, the old block no
		// longer resolves to the ship's level.
		if (current == null || !current.pos.equals(controls)) {
			return level;
		}
		ClientLevel shipLevel = ClientWorldLoader.getOptionalWorld(current.shipDim);
		return shipLevel != null ? shipLevel : level;
	}
	
	@Nullable
	private static Pilot pilotFor(Level level, BlockPos controls) {
		Pilot current = pilot;
		if (current != null && current.pos.equals(controls)) {
			return current;
		}
		SubLevel ship = Sable.HELPER.getContaining(level, controls);
		// A block outside any ship clears the session, so measuring any such block ends the
		// piloting.
		pilot = ship == null ? null : new Pilot(ship.getUniqueId(), controls.immutable(), level.dimension());
		return pilot;
	}
	
	/**
	 * The ship with the given id in the given dimension, if it is loaded and not removed.
	 */
	@Nullable
	private static SubLevel shipIn(@Nullable ResourceKey<Level> dim, UUID ship) {
		// A null dimension, an unloaded level, a missing container or a removed ship all yield
		// null.
		ClientLevel level = dim == null ? null : ClientWorldLoader.getOptionalWorld(dim);
		SubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
		SubLevel found = container == null ? null : container.getSubLevel(ship);
		return found != null && !found.isRemoved() ? found : null;
	}
	
	/**
	 * Adds the portal's transformation to the frame, or ends the session if the portal
	 * is not mappable.
	 */
	public static void onPlayerTeleported(Portal portal) {
		Pilot current = pilot;
		if (current == null) {
			return;
		}
		if (!IPPhysicsStaffPortals.isMappable(portal)) {
			pilot = null;
			return;
		}
		// Same composition as the server's onPlayerTeleported, so both frames stay equal.
		current.frame = IPPhysicsStaffPortals.mapOf(portal).inverse().then(current.frame);
	}
	
	/**
	 * The portal transformation sent by the server.
	 */
	private static IPPortalSimilarity through(
		Vec3 origin, Vec3 dest, velretix.q_misc_util.my_util.DQuaternion rotation, double scale
	) {
		// The received quaternion is normalized before use.
		return new IPPortalSimilarity(new IPPortalIsometry(
			origin, dest,
			new org.joml.Quaterniond(rotation.x, rotation.y, rotation.z, rotation.w).normalize()
		), scale);
	}
	
	@FunctionalInterface
	public interface Measure {
		double distanceSquared(Level level, Position at, Position target);
	}
	
	public static final class RemoteCallables {
		private RemoteCallables() {
		}
		
		public static void onShipMoved(
			UUID ship, ResourceKey<Level> dim, BlockPos shift, Vec3 origin, Vec3 dest,
			velretix.q_misc_util.my_util.DQuaternion rotation, double scale
		) {
			Pilot current = pilot;
			if (current == null || !current.ship.equals(ship)) {
				return;
			}
			IPPortalSimilarity map = through(origin, dest, rotation, scale);
			// Moves that arrive before the ship shows up are chained in arrival order.
			current.pendingMove = current.pendingMove == null ? map : current.pendingMove.then(map);
			// moves that arrive before the ship shows up add up
			current.shift = current.movedTo != null ? current.shift.offset(shift) : shift;
			// Only the latest target dimension is kept, and each new move restarts the wait.
			current.movedTo = dim;
			current.waited = 0;
		}
		
		public static void onCarried(
			ResourceKey<Level> dim, Vec3 origin, Vec3 dest,
			velretix.q_misc_util.my_util.DQuaternion rotation, double scale
		) {
			Pilot current = pilot;
			if (current == null) {
				return;
			}
			// There is no ship check here; any active session takes the portal map, composed as in
			// onPlayerTeleported.
			current.frame = through(origin, dest, rotation, scale).inverse().then(current.frame);
		}
	}
}
