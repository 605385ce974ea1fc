/*
 * Holds the ragdoll logic that refers directly to sable_player_ragdoll and Sable types. It is
 * reached only through IPShipRagdollGuard. A ship hand-off runs in two steps. unseatForHandoff
 * takes riders off ragdoll seats in the moving group and records them. afterHandoff then rebuilds
 * the moved ragdolls in the destination, clears their sampled velocities, and seats each rider
 * again, teleporting the rider to the torso if it reached the destination. Two event listeners
 * complete the integration: ragdoll starts are cancelled while a player is suppressed, and a
 * ragdoll that ends with its torso past a portal puts the player on the far side.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.leo.sableplayerragdoll.api.RagdollEndEvent;
import dev.leo.sableplayerragdoll.api.RagdollStartEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.sable_straddle.IPPortalSimilarity;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddle;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;

/**
 * Hard-typed body of {@link IPShipRagdollGuard}. Only reached once sable_player_ragdoll is
 * loaded, so this class is a soft dependency on that mod.
 */
final class IPShipRagdollGuardImpl {
	private static final Logger LOGGER = LogUtils.getLogger();

	private IPShipRagdollGuardImpl() {
	}

	/**
	 * Whether the given sub-level is a ragdoll body ({@code RagdollAPI.isRagdollSubLevel}).
	 *
	 * <p>Must be called through {@link IPShipRagdollGuard#isRagdollSubLevel(Object)} while the mod
	 * is present - the ragdoll API class is referenced here and would not resolve without it.</p>
	 */
	static boolean isRagdollSubLevel(final Object obj) {
		return obj instanceof final SubLevel sub && dev.leo.sableplayerragdoll.api.RagdollAPI
			.isRagdollSubLevel(sub);
	}

	/** Whether {@code vehicle} is a ragdoll seat entity. */
	static boolean isRagdollSeat(final Entity vehicle) {
		return vehicle instanceof dev.leo.sableplayerragdoll.entity.RagdollSeatEntity;
	}

	/**
	 * group holds sub-level UUIDs. The torso UUID recorded for each rider is the UUID of the
	 * sub-level that contains their seat, and reseat later looks that UUID up in the destination
	 * first, then in the source.
	 */
	static List<IPShipRagdollGuard.Seated> unseatForHandoff(final ServerLevel level, final Set<UUID> group) {
		final List<IPShipRagdollGuard.Seated> seated = new ArrayList<>();
		// Iterate a copy of the player list: the loop dismounts players and discards entities.
		for (final ServerPlayer player : List.copyOf(level.players())) {
			if (!(player.getVehicle() instanceof final dev.leo.sableplayerragdoll.entity.RagdollSeatEntity seat)) {
				continue;
			}
			// Finds the sub-level the seat sits in. A seat that is not on any sub-level gives null
			// and is skipped.
			final var ship = dev.ryanhcode.sable.Sable.HELPER.getContaining(seat);
			if (ship == null || !group.contains(ship.getUniqueId())) {
				continue;
			}
			// Dismounts the player with the mod's logout routine. Whether this worked is judged
			// only by the vehicle check that follows.
			dev.leo.sableplayerragdoll.physics.RagdollSeatingHelper.unseatOnLogout(player);
			if (player.getVehicle() != null) {
				// The player is still seated; leave them and their seat as they are.
				IPShipRagdollGuardImpl.LOGGER.warn("[IPShipRagdoll] could not take {} off ragdoll {} for its hand-off",
					player.getGameProfile().getName(), ship.getUniqueId());
				continue;
			}
			// Discard the emptied seat so it does not stay behind on the source side.
			seat.discard();
			seated.add(new IPShipRagdollGuard.Seated(player.getUUID(), ship.getUniqueId()));
		}
		return seated;
	}

	static void afterHandoff(
		final ServerLevel source, final @Nullable ServerLevel dest,
		final Set<UUID> moved, final List<IPShipRagdollGuard.Seated> seated, final Portal portal
	) {
		// Ragdolls are rebuilt only when there is a destination. Riders are still reseated without
		// one, which seats them on the source-side ragdoll.
		if (dest != null && !moved.isEmpty()) {
			IPShipRagdollGuardImpl.rejoin(dest, moved);
			IPShipRagdollGuardImpl.forgetVelocities(moved);
		}
		for (final IPShipRagdollGuard.Seated rider : seated) {
			IPShipRagdollGuardImpl.reseat(source.getServer(), source, dest, rider, portal);
		}
	}

	/**
	 * Rebuilds the moved ragdolls in the destination level.
	 *
	 * <p>The part blocks are found by walking the moved sub-levels directly and grouped by owner.
	 * Each owner's parts are wired together again, and a ragdoll whose torso came along is restored
	 * through {@code RagdollRegistry.tryRestoreOnLoad}, wrapped in {@code withBlock} on its torso.</p>
	 */
	private static void rejoin(final ServerLevel level, final Set<UUID> moved) {
		final var container = dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
		if (container == null) {
			return;
		}
		final Map<UUID, List<BlockEntity>> partsByOwner = new HashMap<>();
		final Map<UUID, dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity> torsoByOwner = new HashMap<>();
		final Map<UUID, ServerSubLevel> torsoShip = new HashMap<>();
		for (final UUID id : moved) {
			// Skips IDs that did not arrive as a live ServerSubLevel in this level.
			if (!(container.getSubLevel(id) instanceof final ServerSubLevel ship) || ship.isRemoved()) {
				continue;
			}
			for (final BlockEntity be : dev.leo.sableplayerragdoll.physics.RagdollBlockOwnership.blocks(ship)) {
				final var identity = ((dev.leo.sableplayerragdoll.physics.RagdollOwnedBlock) be).ragdollIdentity();
				final UUID owner = identity.owner();
				// Severed parts and parts with no owner are left out of both wiring and
				// restoration.
				if (owner == null || identity.severed()) {
					continue;
				}
				partsByOwner.computeIfAbsent(owner, o -> new ArrayList<>()).add(be);
				// A torso is a TORSO part whose limb identity equals the owner. If several match,
				// the last one found wins, together with the sub-level that holds it.
				if (be instanceof final dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity part
					&& part.bodyPart() == dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity.BodyPart.TORSO
					&& owner.equals(identity.limb())) {
					torsoByOwner.put(owner, part);
					torsoShip.put(owner, ship);
				}
			}
		}
		for (final var entry : partsByOwner.entrySet()) {
			final UUID owner = entry.getKey();
			// Re-establish the relationships between this owner's part blocks.
			dev.leo.sableplayerragdoll.physics.RagdollRelationships.wire(entry.getValue());
			final var torso = torsoByOwner.get(owner);
			if (torso == null) {
				// Without the torso there is nothing to restore here; the parts are left to the ragdoll mod.
				IPShipRagdollGuardImpl.LOGGER.info("[IPShipRagdoll] ragdoll {}: {} part block(s) crossed without the torso; left to the ragdoll mod",
					owner, entry.getValue().size());
				continue;
			}
			final ServerSubLevel ship = torsoShip.get(owner);
			// Restoration is passed the torso's own sub-level and runs inside withBlock scoped to
			// the torso part.
			dev.leo.sableplayerragdoll.physics.RagdollRelationships.withBlock(torso,
				() -> dev.leo.sableplayerragdoll.physics.RagdollRegistry.tryRestoreOnLoad(level, ship));
			IPShipRagdollGuardImpl.LOGGER.info("[IPShipRagdoll] ragdoll {} crossed into {}: {} part block(s), {} joint(s) rebuilt",
				owner, level.dimension().location(), entry.getValue().size(),
				dev.leo.sableplayerragdoll.physics.RagdollAssemblyHelper.joints(owner).size());
		}
	}

	/**
	 * {@code RagdollSessionManager.LAST_VELOCITIES}, the ragdoll mod's impact-sampling table. Moved
	 * ragdolls are removed from it so the change of velocity through a portal is not read as an
	 * impact.
	 *
	 * Looked up reflectively once. If the field cannot be found the reset is skipped with a warning
	 * and the crossing still works.
	 */
	private static @Nullable Map<UUID, ?> lastVelocities;
	private static boolean lastVelocitiesResolved;

	/**
	 * The lookup runs only on the first call. The flag is set before it, so a failed lookup logs a
	 * single warning and is never retried.
	 */
	private static void forgetVelocities(final Set<UUID> moved) {
		if (!IPShipRagdollGuardImpl.lastVelocitiesResolved) {
			IPShipRagdollGuardImpl.lastVelocitiesResolved = true;
			try {
				final var f = dev.leo.sableplayerragdoll.physics.RagdollSessionManager.class
					.getDeclaredField("LAST_VELOCITIES");
				f.setAccessible(true);
				@SuppressWarnings("unchecked")
				final var table = (Map<UUID, ?>) f.get(null);
				IPShipRagdollGuardImpl.lastVelocities = table;
			} catch (final Throwable e) {
				IPShipRagdollGuardImpl.LOGGER.warn("[IPShipRagdoll] no impact sampling to reset ({}): a ragdoll through a turned portal may take impact damage", e.toString());
			}
		}
		if (IPShipRagdollGuardImpl.lastVelocities != null) {
			// Removing through keySet removes the matching entries from the backing map.
			IPShipRagdollGuardImpl.lastVelocities.keySet().removeAll(moved);
		}
	}

	private static void reseat(
		final MinecraftServer server, final ServerLevel source, final @Nullable ServerLevel dest,
		final IPShipRagdollGuard.Seated rider, final Portal portal
	) {
		// The player is looked up again by UUID, because they may have died or left since
		// unseatForHandoff.
		final ServerPlayer player = server.getPlayerList().getPlayer(rider.player());
		if (player == null || !player.isAlive()) {
			return;
		}
		// Look in the destination first; a failed hand-off leaves the ragdoll on the source side.
		final var inDest = IPShipRagdollGuardImpl.shipIn(dest, rider.torso());
		// Falls back to the source level. If the ragdoll is found there, the player is seated in
		// place without a teleport.
		final ServerSubLevel torso = inDest != null ? inDest : IPShipRagdollGuardImpl.shipIn(source, rider.torso());
		if (torso == null) {
			// The ragdoll is on neither side any more; the player stays standing.
			IPShipRagdollGuardImpl.LOGGER.warn("[IPShipRagdoll] ragdoll {} of {} is gone after its hand-off; left standing",
				rider.torso(), player.getGameProfile().getName());
			return;
		}
		final ServerLevel level = torso.getLevel();
		if (inDest != null) {
			// Bring the player to the torso, with their view turned by the portal.
			final IPPortalSimilarity map = IPPortalSimilarity.of(portal);
			// The look direction is read and mapped before the teleport, so it reflects the view
			// the player had at the source.
			final Vec3 look = map.mapDirection(player.getLookAngle());
			// The player is placed at the logical pose position of the torso sub-level, not at a
			// particular block.
			final Vector3dc at = torso.logicalPose().position();
			ServerTeleportationManager.of(server).forceTeleportPlayer(
				player, level.dimension(), new Vec3(at.x(), at.y(), at.z())
			);
			IPShipRagdollGuardImpl.setLook(player, look);
			// Apply the portal's scale to the player.
			IPShipRiderCarry.scaleThrough(player, IPShipRiderCarry.scaleFactor(portal));
		}
		// Whether seating worked is judged only by the player's vehicle type afterwards.
		dev.leo.sableplayerragdoll.physics.RagdollSeatingHelper.trySeatEntity(level, player, torso);
		if (!(player.getVehicle() instanceof dev.leo.sableplayerragdoll.entity.RagdollSeatEntity)) {
			// The ragdoll mod did not seat the player; they are left standing.
			IPShipRagdollGuardImpl.LOGGER.warn("[IPShipRagdoll] could not seat {} on ragdoll {} again; left standing",
				player.getGameProfile().getName(), rider.torso());
			return;
		}
		IPShipRagdollGuardImpl.LOGGER.info("[IPShipRagdoll] {} rides ragdoll {} {} ({})", player.getGameProfile().getName(), rider.torso(),
			inDest != null ? "through portal " + portal.getUUID() : "again after a failed hand-off",
			level.dimension().location());
	}

	static String spawnDemo(final ServerLevel level, final Vec3 pos, final Vec3 velocity) {
		final var session = dev.leo.sableplayerragdoll.api.RagdollAPI.spawnPlayerless(
			level, pos, 0.0, velocity, dev.leo.sableplayerragdoll.api.PlayerlessDespawnRule.never()
		);
		// A null session from the mod is reported as "not spawned"; otherwise the report gives the
		// session id.
		return session == null ? "not spawned" : "spawned " + session.id();
	}

	static List<String> describe(final MinecraftServer server) {
		// A TreeMap keeps the report lines ordered by owner UUID.
		final Map<UUID, List<String>> partsByOwner = new java.util.TreeMap<>();
		final Map<UUID, String> torsoAt = new HashMap<>();
		for (final ServerLevel level : server.getAllLevels()) {
			final var container = dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
			if (container == null) {
				continue;
			}
			for (final SubLevel sub : container.getAllSubLevels()) {
				if (!(sub instanceof final ServerSubLevel ship) || ship.isRemoved()) {
					continue;
				}
				for (final BlockEntity be : dev.leo.sableplayerragdoll.physics.RagdollBlockOwnership.blocks(ship)) {
					if (!(be instanceof final dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity part)) {
						continue;
					}
					final var identity = part.ragdollIdentity();
					if (identity.owner() == null) {
						continue;
					}
					// The position recorded is the pose of the sub-level holding the part. If more
					// than one torso part is found, the last one seen is reported.
					final Vector3dc p = ship.logicalPose().position();
					partsByOwner.computeIfAbsent(identity.owner(), o -> new ArrayList<>())
						.add(part.bodyPart().getSerializedName() + "@" + level.dimension().location().getPath());
					if (part.bodyPart() == dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity.BodyPart.TORSO) {
						torsoAt.put(
							identity.owner(),
							String.format("%s %.2f %.2f %.2f", level.dimension().location().getPath(), p.x(), p.y(), p.z())
						);
					}
				}
			}
		}
		final List<String> lines = new ArrayList<>();
		if (partsByOwner.isEmpty()) {
			lines.add("Ragdolls: none");
		}
		for (final var entry : partsByOwner.entrySet()) {
			final Map<dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity.BodyPart, dev.leo.sableplayerragdoll.physics.RagdollAssemblyHelper.RagdollJoint> joints
				= dev.leo.sableplayerragdoll.physics.RagdollAssemblyHelper.joints(entry.getKey());
			// A joint counts as live when its handle exists and is valid, giving output such as
			// "joints 5/6 live".
			final long live = joints.values().stream().filter(j -> j.handle() != null && j.handle().isValid()).count();
			final List<String> parts = new ArrayList<>(entry.getValue());
			// Entries are sorted in natural string order, which groups them by body part name.
			parts.sort(null);
			// Only the first eight characters of the owner UUID are shown, which is its first hex
			// group.
			lines.add("Ragdoll " + entry.getKey().toString().substring(0, 8) + ": " + parts.size()
				+ " parts " + parts + ", joints " + live + "/" + joints.size()
				+ " live, torso at " + torsoAt.getOrDefault(entry.getKey(), "none"));
		}
		return lines;
	}

	private static @Nullable ServerSubLevel shipIn(final @Nullable ServerLevel level, final UUID id) {
		final var container = level == null ? null : dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
		// Returns null when the level is null, the level has no container, the ID is not a
		// ServerSubLevel, or that sub-level is removed.
		return container != null && container.getSubLevel(id) instanceof final ServerSubLevel ship && !ship.isRemoved() ? ship : null;
	}

	static void register() {
		// There is no deregistration, so each call adds another pair of listeners.
		// IPShipRagdollGuard.tryRegister makes sure this runs at most once.
		NeoForge.EVENT_BUS.addListener(RagdollEndEvent.class, e -> {
			try {
				onEnded(e);
			} catch (final Throwable ex) {
				// A failed fix-up must not break the ragdoll mod's event.
				IPShipRagdollGuardImpl.LOGGER.warn("[IPShipRagdoll] could not place a player whose ragdoll ended at a portal: {}", ex.toString());
			}
		});
		NeoForge.EVENT_BUS.addListener(RagdollStartEvent.class, e -> {
			try {
				final ServerPlayer player = e.player();
				if (player == null) {
					return;
				}
				// Suppression is compared against the server tick count, so expiries passed to
				// suppressFor must use the same clock.
				final long nowTick = player.server.getTickCount();
				if (IPShipRagdollGuard.isSuppressed(player.getUUID(), nowTick)) {
					e.setCanceled(true);
					IPShipRagdollGuardImpl.LOGGER.debug("[IPShipRagdoll] vetoed ragdoll for {} (mid ship portal crossing)", player.getUUID());
				}
			} catch (final Throwable ignored) {
				// Failing to veto only lets the ragdoll start; it must not break the ragdoll mod's event.
			}
		});
	}

	private static void onEnded(final RagdollEndEvent event) {
		final ServerPlayer player = event.player();
		if (player == null || !player.isAlive() || event.reason() == RagdollEndEvent.Reason.PLAYER_LOGOUT) {
			// Nothing to place for a missing, dead or logged-out player.
			return;
		}
		final ServerLevel level = player.serverLevel();
		// The owner is resolved from the player, and from the owner come the root sub-level and
		// the limb block. Either one missing ends the handler.
		final UUID owner = dev.leo.sableplayerragdoll.physics.RagdollBlockOwnership.ownerForPlayer(level, player.getUUID());
		final ServerSubLevel torso = owner == null ? null : dev.leo.sableplayerragdoll.physics.RagdollBlockOwnership.root(level, owner);
		final BlockEntity torsoBlock = owner == null ? null : dev.leo.sableplayerragdoll.physics.RagdollBlockOwnership.findLimb(level, owner);
		if (torso == null || torsoBlock == null) {
			return;
		}
		// The torso block centre is in sub-level coordinates. Projecting it out gives the matching
		// world position in the level.
		final Vec3 centre = dev.ryanhcode.sable.Sable.HELPER.projectOutOfSubLevel(
			level, Vec3.atCenterOf(torsoBlock.getBlockPos())
		);
		// Checks each far side of the portals that the torso straddles. Only the first side
		// containing the centre acts, and then the handler returns. If no side contains it, the
		// player stays where the ragdoll mod left them.
		for (final IPStraddle.FarSide side : IPStraddle.farSidesOf(torso)) {
			if (!side.contains(centre.x, centre.y, centre.z)) {
				continue;
			}
			// The seats are discarded before the teleport so that no passenger is still attached
			// to them.
			IPShipRagdollGuardImpl.discardSeats(level, torso, owner);
			final IPPortalSimilarity map = side.map();
			// The mapped torso centre is raised half a block to give the standing position.
			final Vec3 target = map.mapPoint(centre).add(0.0, 0.5, 0.0);
			final Vec3 look = map.mapDirection(player.getLookAngle());
			final Vec3 velocity = map.mapDirection(event.exitVelocity());
			ServerTeleportationManager.of(player.server)
				.forceTeleportPlayer(player, side.dest().dimension(), target);
			// Carry the view and the exit velocity through the portal as well.
			IPShipRagdollGuardImpl.setLook(player, look);
			player.setDeltaMovement(velocity);
			// Marks the player so the new motion is sent to the client.
			player.hurtMarked = true;
			IPShipRagdollGuardImpl.LOGGER.info("[IPShipRagdoll] {} got up from ragdoll {} with its torso past a portal: stands in {} at {}",
				player.getGameProfile().getName(), owner, side.dest().dimension().location(), target);
			return;
		}
	}

	/**
	 * Discards the owner's ragdoll seats around the torso, ejecting anyone still on them.
	 */
	private static void discardSeats(final ServerLevel level, final ServerSubLevel torso, final UUID owner) {
		// The search box starts from the single block at the centre of the torso's plot. Inflating
		// it by 4 on every side makes a 9×9×9 block region.
		final AABB around = new AABB(torso.getPlot().getCenterBlock()).inflate(4.0);
		for (final dev.leo.sableplayerragdoll.entity.RagdollSeatEntity seat
			: level.getEntitiesOfClass(dev.leo.sableplayerragdoll.entity.RagdollSeatEntity.class, around)) {
			final CompoundTag tag = seat.getPersistentData();
			// A seat belongs to this owner only if its persistent data holds this session UUID.
			// Seats belonging to other ragdolls in the box are left alone.
			if (tag.hasUUID("sable_player_ragdoll_session") && owner.equals(tag.getUUID("sable_player_ragdoll_session"))) {
				seat.ejectPassengers();
				seat.discard();
			}
		}
	}

	/**
	 * Converts a direction vector into yaw and pitch in degrees. For example, (0,0,1) gives yaw 0,
	 * (-1,0,0) gives yaw 90, and (0,1,0) gives pitch -90, which is looking straight up.
	 */
	private static void setLook(final ServerPlayer player, final Vec3 look) {
		final double horizontal = Math.sqrt(look.x * look.x + look.z * look.z);
		player.setYRot((float) Math.toDegrees(Math.atan2(-look.x, look.z)));
		player.setXRot((float) Math.toDegrees(Math.atan2(-look.y, horizontal)));
	}
}
