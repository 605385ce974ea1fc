/*
 * Tracks, per player, which ship the physics staff drags and a similarity map from the player's
 * dimension to the ship's, so a drag keeps working when either side crosses a portal. A client
 * press arrives through RemoteCallables.grab, which checks a chain of at most two named portals
 * with resolve and records a Grab. The helpers dragLevel, dragPlayer, dragOrientation and mapGoal
 * then turn player-space input into ship space. onPlayerTeleported folds a crossed portal into the
 * frame, and onShipMoved moves the session to the destination level's handler. The static GRABS
 * map is the shared state, emptied by reset and pruned by onDragRemoved.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.mixin_create.IPPhysicsStaffDragSessionAccessor;
import velretix.imm_ptl.core.compat.mixin_create.IPPhysicsStaffServerHandlerAccessor;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalIsometry;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalSimilarity;
import velretix.imm_ptl.core.portal.Mirror;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.global_portals.GlobalPortalStorage;
import velretix.q_misc_util.api.McRemoteProcedureCall;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * Keeps a physics staff drag working when the dragging player or the dragged ship
 * goes through a portal.
 */
public final class IPPhysicsStaffPortals {
	private static final Logger LOGGER = LogUtils.getLogger();
	
	/**
	 * Computed once at class load; when either mod is absent, onPlayerTeleported, onShipMoved and
	 * grab return at once.
	 */
	private static final boolean ACTIVE = ModList.get().isLoaded("simulated") && ModList.get().isLoaded("sable");
	
	/**
	 * Prefix of the client-side callable names; a method name such as onShipMoved is appended to
	 * form the remote call target.
	 */
	private static final String CLIENT = "velretix.imm_ptl.core.compat.sable_integration.IPPhysicsStaffPortalsClient.RemoteCallables.";
	
	/**
	 * The grabbed ship, the dimension the player drags from, and the map from the
	 * player's side to the ship's.
	 */
	public record Grab(UUID ship, ResourceKey<Level> playerDim, IPPortalSimilarity frame) {
	}
	
	/** The one dragged ship per player. */
	private static final Map<UUID, Grab> GRABS = new HashMap<>();
	
	private IPPhysicsStaffPortals() {
	}
	
	public static void reset() {
		// The only place that empties every grab at once.
		GRABS.clear();
	}
	
	/** Mirrors are not mapped. */
	public static boolean isMappable(Portal portal) {
		return !(portal instanceof Mirror);
	}
	
	public static IPPortalSimilarity mapOf(Portal portal) {
		// A scale within 1e-6 of 1 is treated as rigid: 1.0000004 gives a rigid isometry, while 2
		// keeps the full similarity with scaling.
		return Math.abs(portal.getScale() - 1) < 1.0E-6
			? IPPortalSimilarity.rigid(IPPortalIsometry.of(portal))
			: IPPortalSimilarity.of(portal);
	}
	
	@Nullable
	private static Grab grabOf(UUID player, UUID ship) {
		var grab = GRABS.get(player);
		// A grab recorded for a different ship counts as no grab, so callers fall back to their
		// unmapped behaviour.
		return grab != null && grab.ship().equals(ship) ? grab : null;
	}
	
	/** The level holding the ship dragged by this player, or null when the player is not where the drag is made from. */
	@Nullable
	public static ServerLevel dragLevel(ServerPlayer player, UUID ship) {
		// Without a matching grab this is the player's own level when it holds the ship; with one,
		// it is null once the player leaves the recorded dimension, otherwise whichever level now
		// holds the ship (possibly null).
		var own = player.serverLevel();
		var grab = grabOf(player.getUUID(), ship);
		if (grab == null) {
			return hasShip(own, ship) ? own : null;
		}
		if (!own.dimension().equals(grab.playerDim())) {
			return null;
		}
		return levelOf(player.server, ship);
	}
	
	/*
	 * The drag orientation turned by the grab's frame.
	 */
	public static Quaterniondc dragOrientation(ServerPlayer player, UUID ship, Quaterniondc orientation) {
		var grab = grabOf(player.getUUID(), ship);
		// The frame's rotation is multiplied on the left, turning an orientation given in player
		// space into ship space; without a grab it passes through unchanged.
		return grab == null ? orientation
			: new Quaterniond(grab.frame().rotation()).mul(orientation);
	}
	
	/*
	 * Keeps the plot anchor of the player's existing session on the same ship.
	 */
	public static Vector3dc dragAnchor(PhysicsStaffServerHandler self, UUID player, UUID ship, Vector3dc anchor) {
		var session = sessions(self).get(player);
		
		// Only a session of this player in this handler that drags the same ship supplies its
		// anchor, so a re-issued drag keeps the existing plot anchor; a copy is returned.
		if (session instanceof IPPhysicsStaffDragSessionAccessor drag
			&& drag.ip_getSubLevel().getUniqueId().equals(ship)
		) {
			return new Vector3d(drag.ip_getPlotAnchor());
		}
		
		return anchor;
	}
	
	/*
	 * The handler of the level that holds the ship, or the player's own when none does.
	 */
	public static PhysicsStaffServerHandler lockHandler(ServerPlayer player, UUID ship, PhysicsStaffServerHandler self) {
		// Ships in the player's own level use the given handler; otherwise the handler of the
		// first level found holding the ship, falling back to the given one when none does.
		if (hasShip(player.serverLevel(), ship)) {
			return self;
		}
		
		var level = levelOf(player.server, ship);
		return level == null ? self : PhysicsStaffServerHandler.get(level);
	}
	
	/*
	 * Stops the player's drag in every level's handler that has one.
	 */
	public static void stopDragging(MinecraftServer server, UUID player) {
		// Every level is checked because after a ship crossing the session lives in the
		// destination level's handler, not the player's.
		for (var level : server.getAllLevels()) {
			var handler = PhysicsStaffServerHandler.get(level);
			if (sessions(handler).containsKey(player)) {
				handler.stopDragging(player);
			}
		}
	}
	
	/* tick ------------------------------------------------------------------ */
	
	/** The dragging player, or null when he is no longer in the world the drag is made from. */
	@Nullable
	public static Player dragPlayer(ServerLevel level, UUID player, UUID ship, @Nullable Player own) {
		var grab = grabOf(player, ship);
		if (grab == null) {
			return own;
		}
		// Looked up from the server's player list rather than the level, so a player standing in
		// another dimension can still drive the ship.
		var found = level.getServer().getPlayerList().getPlayer(player);
		return found != null && found.level().dimension().equals(grab.playerDim()) ? found : null;
	}
	
	/** Player-space goal to the ship-space one, in place. */
	public static void mapGoal(UUID player, UUID ship, Vector3d goal) {
		var grab = grabOf(player, ship);
		if (grab != null) {
			// Mapped through Vec3 and written back into the caller's vector.
			var mapped = grab.frame().mapPoint(new Vec3(goal.x, goal.y, goal.z));
			goal.set(mapped.x, mapped.y, mapped.z);
		}
	}
	
	/* removal ---------------------------------------------------------------- */
	
	public static void onDragRemoved(UUID player, UUID ship) {
		// Removed only when the grab names this ship, so the end of a drag of some other ship
		// leaves the grab alone.
		if (grabOf(player, ship) != null) {
			GRABS.remove(player);
		}
	}
	
	/* player crossing ---------------------------------------------------------- */
	
	/**
	 * The player crossing: folded into the grab's frame, or the drag ended when the portal
	 * is a mirror or the player was not in the drag's world.
	 */
	public static void onPlayerTeleported(ServerPlayer player, ResourceKey<Level> from, Portal portal) {
		if (!ACTIVE) {
			return;
		}
		
		PhysicsStaffServerHandler handler = null;
		IPPhysicsStaffDragSessionAccessor drag = null;
		// The session may sit in any level's handler, so all are searched and the first found is
		// used.
		for (var level : player.server.getAllLevels()) {
			var candidate = PhysicsStaffServerHandler.get(level);
			var session = sessions(candidate).get(player.getUUID());
			if (session instanceof IPPhysicsStaffDragSessionAccessor found) {
				handler = candidate;
				drag = found;
				break;
			}
		}
		// No session anywhere: any leftover grab is dropped.
		if (drag == null) {
			GRABS.remove(player.getUUID());
			return;
		}
		var ship = drag.ip_getSubLevel().getUniqueId();
		var grab = grabOf(player.getUUID(), ship);
		// A first crossing without a grab starts from the identity frame with the departure
		// dimension as the drag's world.
		if (grab == null) {
			grab = new Grab(ship, from, IPPortalSimilarity.IDENTITY);
		}
		
		// The frame is extended only when the player leaves from the drag's world; a mirror or a
		// crossing from elsewhere ends the drag.
		if (isMappable(portal) && grab.playerDim().equals(from)) {
			var through = mapOf(portal);
			GRABS.put(player.getUUID(), new Grab(
				ship, portal.getDestDim(), through.inverse().then(grab.frame())));
			// The player-relative goal is rotated, and scaled when the portal scales, in place so
			// it stays consistent with the new frame.
			through.rotation().transform(drag.ip_getPlayerRelativeGoal());
			if (through.isScaled()) {
				drag.ip_getPlayerRelativeGoal().mul(through.scale());
			}
			LOGGER.info("[IPStaff] {} went through portal {} ({} -> {}) while dragging ship {}",
				player.getGameProfile().getName(), portal.getUUID(),
				from.location(), portal.getDestDim().location(), ship);
		} else {
			LOGGER.info("[IPStaff] {} went through portal {} while dragging ship {}: drag ended ({})",
				player.getGameProfile().getName(), portal.getUUID(), ship,
				isMappable(portal) ? "not in the drag's world" : "mirror");
			// handler was set together with drag, so it is non-null here.
			handler.stopDragging(player.getUUID());
		}
	}
	
	/**
	 * Tells the client the similarity of the portal the player was carried through.
	 */
	static void tellCarried(ServerPlayer player, Portal portal) {
		// Mirrors send nothing; otherwise the destination, origin, dest, rotation as a DQuaternion
		// and scale are sent.
		if (!isMappable(portal)) {
			return;
		}
		var through = mapOf(portal);
		var q = through.rotation();
		McRemoteProcedureCall.tellClientToInvoke(player,
			CLIENT + "onCarriedThrough",
			portal.getDestDim(), through.origin(), through.dest(),
			new DQuaternion(q.x(), q.y(), q.z(), q.w()), through.scale());
	}
	
	/* ship crossing ---------------------------------------------------------- */
	
	/**
	 * The ship's world changed across a portal: each drag of it is moved to the destination
	 * level's handler with its anchor shifted and its orientation and frame extended by the
	 * portal, and the client is told. Drags whose player is offline or whose portal is a
	 * mirror end.
	 */
	public static void onShipMoved(ServerLevel src, ServerLevel dst, UUID shipId, Portal portal, IPSableBridge.Moved moved) {
		if (!ACTIVE) {
			return;
		}
		
		var from = PhysicsStaffServerHandler.get(src);
		// Iterates over a copy because stopDragging changes the session map during the loop.
		for (var entry : new ArrayList<>(sessions(from).entrySet())) {
			if (!(entry.getValue() instanceof IPPhysicsStaffDragSessionAccessor drag)
				|| !drag.ip_getSubLevel().getUniqueId().equals(shipId)
			) {
				continue;
			}
			var playerId = entry.getKey();
			var player = src.getServer().getPlayerList().getPlayer(playerId);
			var grab = grabOf(playerId, shipId);
			// An offline player cannot be told of the move and a mirror is not mapped, so both
			// drags end.
			if (player == null || !isMappable(portal)) {
				from.stopDragging(playerId);
				continue;
			}
			var through = mapOf(portal);
			
			var relative = new Vector3d(drag.ip_getPlayerRelativeGoal());
			/* the plot anchor follows the ship's shift into the destination */
			var anchor = new Vector3d(drag.ip_getPlotAnchor()).add(
				moved.shift().getX(), moved.shift().getY(), moved.shift().getZ());
			var orientation = new Quaterniond(through.rotation()).mul(drag.ip_getOrientation());
			
			// An existing grab keeps its recorded world and gains the portal on its frame;
			// otherwise the player's current dimension and the identity frame are used.
			var carried = new Grab(shipId, grab != null ? grab.playerDim() : player.level().dimension(),
				(grab != null ? grab.frame() : IPPortalSimilarity.IDENTITY).then(through));
			
			/* handlers are per level, so the session moves to the destination's */
			from.stopDragging(playerId);
			// The session is rebuilt in the destination's handler with the unchanged relative
			// goal, shifted anchor and rotated orientation.
			PhysicsStaffServerHandler.get(dst).drag(playerId, shipId, relative, anchor, orientation);
			// Recorded after the new session is in place.
			GRABS.put(playerId, carried);
			
			var q = through.rotation();
			McRemoteProcedureCall.tellClientToInvoke(player,
				CLIENT + "onShipMoved",
				shipId, dst.dimension(), moved.shift(), through.origin(), through.dest(),
				new DQuaternion(q.x(), q.y(), q.z(), q.w()), through.scale());
			LOGGER.info("[IPStaff] {}'s drag of ship {} follows it to {}",
				player.getGameProfile().getName(), shipId, dst.dimension().location());
		}
	}
	
	/* helpers -------------------------------------------------------------- */
	
	@SuppressWarnings("unchecked")
	private static Map<UUID, Object> sessions(PhysicsStaffServerHandler handler) {
		// The double cast through Map<?, ?> views the accessor's map with Object values; callers
		// check the value type themselves.
		return (Map<UUID, Object>) (Map<?, ?>) ((IPPhysicsStaffServerHandlerAccessor) handler).ip_getDraggingSessions();
	}
	
	static boolean hasShip(ServerLevel level, UUID ship) {
		// A missing container or a removed sub-level both count as the level not holding the ship.
		var container = SubLevelContainer.getContainer(level);
		var sub = container == null ? null : container.getSubLevel(ship);
		return sub != null && !sub.isRemoved();
	}
	
	@Nullable
	static ServerLevel levelOf(MinecraftServer server, UUID ship) {
		// Returns the first level in the server's iteration order that holds the ship, or null.
		for (var level : server.getAllLevels()) {
			if (hasShip(level, ship)) {
				return level;
			}
		}
		return null;
	}
	
	@Nullable
	private static Portal findPortal(ServerLevel level, UUID id) {
		// Entity portals are tried first, then the level's global portals by UUID.
		var entity = level.getEntity(id);
		if (entity instanceof Portal portal) {
			return portal;
		}
		for (var portal : GlobalPortalStorage.get(level).data) {
			if (portal.getUUID().equals(id)) {
				return portal;
			}
		}
		return null;
	}
	
	@Nullable
	static IPPortalSimilarity resolve(ServerPlayer player, ServerLevel shipLevel, ListTag links) {
		// Walks the links starting from the player's dimension, composing each portal's map into
		// the frame.
		var at = player.level().dimension();
		var frame = IPPortalSimilarity.IDENTITY;
		for (int i = 0; i < links.size(); i++) {
			var link = links.getCompound(i);
			var dimId = ResourceLocation.tryParse(link.getString(LINK_DIM));
			var level = dimId == null ? null : player.server.getLevel(ResourceKey.create(Registries.DIMENSION, dimId));
			var portal = level != null && link.hasUUID(LINK_PORTAL) ? findPortal(level, link.getUUID(LINK_PORTAL)) : null;
			// Any link with an unparsable dimension, an unknown level, no portal UUID, an absent
			// portal or a mirror rejects the whole chain.
			if (portal == null || !isMappable(portal)) {
				return null;
			}
			// An inverse link is crossed backwards: the portal must lead into the current
			// dimension, and the walk returns to the portal's own dimension with the inverted map.
			if (link.getBoolean(LINK_INVERSE)) {
				if (!(portal).getDestDim().equals(at)) {
					return null;
				}
				frame = frame.then(mapOf(portal).inverse());
				at = level.dimension();
			} else {
				// A forward link must start in the current dimension; for example, a player in A
				// naming portal P from A to B gives frame = mapOf(P) and moves the walk to B.
				if (!level.dimension().equals(at)) {
					return null;
				}
				frame = frame.then(mapOf(portal));
				at = portal.getDestDim();
			}
		}
		// The chain must end in the ship's dimension, otherwise no frame is returned.
		if (!at.equals(shipLevel.dimension())) {
			return null;
		}
		return frame;
	}
	
	/* client-to-server RPC --------------------------------------------------- */
	
	public static final class RemoteCallables {
		private RemoteCallables() {
		}
		
		/** The client's drag press, relayed with the portals it named (empty in the origin world). */
		public static void grab(ServerPlayer player, UUID ship, ResourceKey<Level> shipDim, CompoundTag chain) {
			if (!ACTIVE) {
				return;
			}
			
			/* a fresh press rebuilds: this ship or none */
			GRABS.remove(player.getUUID());
			
			// Type 10 is the NBT compound tag id, so only compound entries are read; an empty
			// chain leaves no grab and the drag stays unmapped.
			var links = chain.getList(LINKS, 10);
			if (links.isEmpty() || links.size() > MAX_LINKS) {
				return;
			}
			
			var shipLevel = player.server.getLevel(shipDim);
			// A missing level or a ship not in it skips resolution and is treated like a chain
			// that does not lead there.
			var frame = shipLevel != null && hasShip(shipLevel, ship)
				? resolve(player, shipLevel, links)
				: null;
			if (frame == null) {
				LOGGER.info("[IPStaff] {} cannot drag ship {} of {} through the portals named: they do not lead there",
					player.getGameProfile().getName(), ship, shipDim.location());
				return;
			}
			// The drag's world is the player's current dimension at press time.
			GRABS.put(player.getUUID(), new Grab(ship, player.level().dimension(), frame));
			LOGGER.info("[IPStaff] {} drags ship {} of {} from {} through {} portal(s)",
				player.getGameProfile().getName(), ship, shipDim.location(),
				player.level().dimension().location(), links.size());
		}
		
	}
	
	/**
	 * NBT keys of the chain read by grab and resolve.
	 */
	static final String LINKS = "links";
	
	static final String LINK_PORTAL = "portal";
	static final String LINK_DIM = "dim";
	static final String LINK_INVERSE = "inverse";
	
	/**
	 * Chains longer than this are ignored, so a press names at most two portals.
	 */
	static final int MAX_LINKS = 2;
}
