/*
 * Redirects a walker pilot's control packets into the walker's frame on the server, keeping one
 * session per player in a static map keyed by the player's UUID. packetLevel is the entry point
 * for each packet. It refreshes a live session, starts a new one when the named block lies in a
 * ship, or drops one that has gone silent. packetPos, playerPosition and pilotYaw read the stored
 * session to rewrite the packet's block, position and yaw. onPlayerTeleported and onShipMoved fold
 * portal transformations into the session's frame, and tellCarried and onShipMoved push the same
 * transformations to the pilot's client so both sides stay in step.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.sable_straddle.IPPortalSimilarity;
import velretix.imm_ptl.core.portal.Portal;
import velretix.q_misc_util.api.McRemoteProcedureCall;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * The server-side piloting session of the <i>let_it_walk</i> walker.
 * <p>
 * While a player sends control packets for a walker's core block, the packet level, the
 * packet position, the player position and the yaw are corrected into the walker's frame,
 * so the walker can still be piloted after the player or the walker went through a portal.
 */
public final class IPWalkerPilot {
	private static final Logger LOGGER = LogUtils.getLogger();
	
	/**
	 * Read once at class load; every public method is a no-op or pass-through unless both mods are
	 * loaded.
	 */
	private static final boolean ACTIVE =
		ModList.get().isLoaded("let_it_walk") && ModList.get().isLoaded("sable");
	
	/**
	 * Prefix of the client remote-callable methods; the method name is appended at each call.
	 */
	private static final String CLIENT =
		"velretix.imm_ptl.core.compat.sable_integration.IPWalkerPilotClient.RemoteCallables.";
	
	/**
	 * The longest a pilot may go between two control packets and still keep the session.
	 */
	private static final long SILENT_TICKS = 100;
	
	/**
	 * @param ship      the walker's ship
	 * @param pos       the core block in the ship
	 * @param stalePos  the core block from before the last ship move, so packets in flight
	 *                  from before it still name the walker
	 * @param playerDim the dimension the pilot is in
	 * @param frame     maps the pilot's position into the walker's frame
	 * @param lastPacket the server tick of the last control packet
	 */
	private record Pilot(
		UUID ship, BlockPos pos, @Nullable BlockPos stalePos, ResourceKey<Level> playerDim,
		IPPortalSimilarity frame, long lastPacket
	) {
		/**
		 * True for either the current or the previous core block, so a packet sent just before a
		 * ship move still matches; a null stalePos never matches.
		 */
		boolean names(BlockPos packetPos) {
			return packetPos.equals(pos) || packetPos.equals(stalePos);
		}
		
		@Nullable
		public BlockPos stalePos() {
			return stalePos;
		}
	}
	
	/**
	 * At most one session per player; a new session for the same player replaces the old one.
	 */
	private static final Map<UUID, Pilot> PILOTS = new HashMap<>();
	
	private IPWalkerPilot() {
	}
	
	public static boolean isActive() {
		return ACTIVE;
	}
	
	/**
	 * Drops every session at once.
	 */
	public static void reset() {
		PILOTS.clear();
	}
	
	/**
	 * @param player the pilot
	 * @param controls the walker core block the packet names
	 * @param own the level the packet would be handled in
	 * @return the level the handlers of this packet should run in - the walker's ship level
	 * 		while the player is piloting the walker, otherwise {@code own}
	 */
	public static Level packetLevel(ServerPlayer player, BlockPos controls, Level own) {
		if (!ACTIVE) {
			return own;
		}
		// The server tick count is the clock for SILENT_TICKS and lastPacket.
		long now = player.server.getTickCount();
		
		Pilot pilot = PILOTS.get(player.getUUID());
		// A session stays live while the gap is at most 100 ticks: last packet at tick 1000 and
		// this one at 1100 keeps it, at 1101 it falls through.
		if (pilot != null && pilot.names(controls) &&
			now - pilot.lastPacket() <= SILENT_TICKS
		) {
			// If the ship's level can't be found, the live session is not used and the ship lookup
			// below runs instead.
			ServerLevel shipLevel = IPPhysicsStaffPortals.levelOf(player.server, pilot.ship());
			if (shipLevel != null) {
				// The record is immutable, so refreshing lastPacket means storing a copy with the
				// new tick.
				PILOTS.put(player.getUUID(), new Pilot(
					pilot.ship(), pilot.pos(), pilot.stalePos(),
					pilot.playerDim(), pilot.frame(), now
				));
				return shipLevel;
			}
		}
		
		// A packet naming a block inside a ship in its own level starts a fresh session with an
		// identity frame, replacing any earlier one for this player.
		SubLevel ship = Sable.HELPER.getContaining(own, controls);
		if (ship != null) {
			PILOTS.put(player.getUUID(), new Pilot(
				ship.getUniqueId(), controls.immutable(), null,
				own.dimension(), IPPortalSimilarity.IDENTITY, now
			));
		}
		else if (pilot != null && now - pilot.lastPacket() > SILENT_TICKS) {
			PILOTS.remove(player.getUUID());
		}
		return own;
	}
	
	/**
	 * The core block the packet should act on: the walker's current one if the packet
	 * names the piloted walker, otherwise {@code controls} unchanged.
	 */
	public static BlockPos packetPos(ServerPlayer player, BlockPos controls) {
		Pilot pilot = ACTIVE ? PILOTS.get(player.getUUID()) : null;
		// A stale block is mapped to the current one, so in-flight packets act on the walker's new
		// core block.
		return pilot != null && pilot.names(controls) ? pilot.pos() : controls;
	}
	
	/**
	 * The position of the player piloting the walker, seen from the walker's frame.
	 */
	public static Position playerPosition(ServerPlayer player, BlockPos controls, Position at) {
		Pilot pilot = ACTIVE ? PILOTS.get(player.getUUID()) : null;
		// The frame is compared by reference with IDENTITY, skipping the mapping for sessions that
		// have not crossed a portal.
		if (pilot == null || !pilot.names(controls) || pilot.frame() == IPPortalSimilarity.IDENTITY) {
			return at;
		}
		return pilot.frame().mapPoint(new Vec3(at.x(), at.y(), at.z()));
	}
	
	/**
	 * The pilot's yaw, turned into the walker's frame.
	 */
	public static float pilotYaw(ServerPlayer player, float yaw) {
		Pilot pilot = ACTIVE ? PILOTS.get(player.getUUID()) : null;
		// Unlike playerPosition, this does not check which block the packet names; any session's
		// frame applies.
		if (pilot == null || pilot.frame() == IPPortalSimilarity.IDENTITY) {
			return yaw;
		}
		Vec3 heading = pilot.frame().mapDirection(Vec3.directionFromRotation(0, yaw));
		// Turns the mapped heading back into a yaw in degrees (57.295776 is 180/π). Yaw 90 gives
		// heading (-1, 0, 0), and atan2(1, 0) returns 90 again, so an identity frame keeps the
		// yaw.
		return (float) (Mth.atan2(-heading.x, heading.z) * 57.295776F);
	}
	
	/**
	 * When the pilot goes through a mappable portal from the dimension he piloted in, the
	 * session follows him and the portal's transformation is added to the frame; otherwise
	 * the session ends.
	 */
	public static void onPlayerTeleported(ServerPlayer player, ResourceKey<Level> from, Portal portal) {
		if (!ACTIVE) {
			return;
		}
		
		Pilot pilot = PILOTS.get(player.getUUID());
		if (pilot == null) {
			return;
		}
		
		// Teleports from any dimension other than the one the session recorded end it, just as
		// unmappable portals do.
		if (!IPPhysicsStaffPortals.isMappable(portal) || !pilot.playerDim().equals(from)) {
			PILOTS.remove(player.getUUID());
			return;
		}
		
		IPPortalSimilarity through = IPPhysicsStaffPortals.mapOf(portal);
		
		// The inverse of the portal map is put in front of the old frame, so positions in the new
		// dimension are first carried back through the portal. lastPacket is kept, so the silence
		// limit still counts.
		PILOTS.put(player.getUUID(), new Pilot(
			pilot.ship(), pilot.pos(), pilot.stalePos(),
			portal.getDestDim(), through.inverse().then(pilot.frame()),
			pilot.lastPacket()
		));
		
		LOGGER.info(
			"[IPWalker] {} went through portal {} while piloting the walker on ship {}",
			player.getGameProfile().getName(), portal.getUUID(), pilot.ship()
		);
	}
	
	/**
	 * Tells the pilot's client the transformation of the portal he was carried through.
	 */
	public static void tellCarried(ServerPlayer player, Portal portal) {
		if (!ACTIVE || !PILOTS.containsKey(player.getUUID()) || !IPPhysicsStaffPortals.isMappable(portal)) {
			return;
		}
		
		IPPortalSimilarity through = IPPhysicsStaffPortals.mapOf(portal);
		// The rotation is copied component by component into a DQuaternion to be sent to the
		// client.
		org.joml.Quaterniondc q = through.rotation();
		McRemoteProcedureCall.tellClientToInvoke(
			player,
			CLIENT + "onCarried",
			portal.getDestDim(),
			through.origin(), through.dest(),
			new velretix.q_misc_util.my_util.DQuaternion(q.x(), q.y(), q.z(), q.w()),
			through.scale()
		);
	}
	
	/**
	 * When the walker's ship is moved through a portal, every session piloting it follows
	 * it: the core block is shifted, the old one is kept as stale, the portal's
	 * transformation is added to the frame and the pilot's client is told. Sessions whose
	 * pilot is gone or whose portal is not mappable end.
	 */
	public static void onShipMoved(
		ServerLevel src, ServerLevel dst, UUID shipId, Portal portal, IPSableBridge.Moved moved
	) {
		if (!ACTIVE) {
			return;
		}
		
		// An explicit iterator lets sessions be removed and replaced while walking the map.
		Iterator<Map.Entry<UUID, Pilot>> it = PILOTS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Pilot> entry = it.next();
			Pilot pilot = entry.getValue();
			if (!pilot.ship().equals(shipId)) {
				continue;
			}
			
			ServerPlayer player = src.getServer().getPlayerList().getPlayer(entry.getKey());
			// A pilot no longer in the player list, or an unmappable portal, ends the session.
			if (player == null || !IPPhysicsStaffPortals.isMappable(portal)) {
				it.remove();
				continue;
			}
			
			IPPortalSimilarity through = IPPhysicsStaffPortals.mapOf(portal);
			
			// The old core block becomes stalePos, so only the position from before the latest
			// move is kept. Here the portal map is applied after the frame, the opposite order
			// from a player teleport.
			entry.setValue(new Pilot(
				shipId, pilot.pos().offset(moved.shift()), pilot.pos(),
				pilot.playerDim(), pilot.frame().then(through),
				pilot.lastPacket()
			));
			
			org.joml.Quaterniondc q = through.rotation();
			// The client receives the shift and the map and applies them itself once the ship
			// shows up on its side.
			McRemoteProcedureCall.tellClientToInvoke(
				player,
				CLIENT + "onShipMoved",
				shipId,
				dst.dimension(),
				moved.shift(),
				through.origin(), through.dest(),
				new velretix.q_misc_util.my_util.DQuaternion(q.x(), q.y(), q.z(), q.w()),
				through.scale()
			);
			
			LOGGER.info(
				"[IPWalker] {}'s piloting of the walker on ship {} follows it to {}",
				player.getGameProfile().getName(), shipId, dst.dimension().location()
			);
		}
	}
}
