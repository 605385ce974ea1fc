/*
 * Lets the physics staff pick, grab and drag a ship seen through a portal or on the far half of a
 * straddle, and carries the drag across portal crossings. A pick stores a Picked in `picked`.
 * `onDragStarted` turns it into a Drag and tells the server to grab, sending any portal links.
 * After that, server callbacks and `tick` keep the Drag's frame, dimension and session current.
 * The render hooks read `hover`, `drag` and `lastPicked` to map beam ends, particles and selection
 * boxes from the ship's level into the player's view. All state is static and shared by the pick,
 * tick and render paths.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffClientHandler;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffItem;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.mixin_create.IPPhysicsStaffBeamAccessor;
import velretix.imm_ptl.core.compat.mixin_create.IPPhysicsStaffClientHandlerAccessor;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalIsometry;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalSimilarity;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleCut;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddlePick;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;
import velretix.imm_ptl.core.portal.PortalUtils;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.render.context_management.RenderStates;
import velretix.q_misc_util.api.McRemoteProcedureCallClient;
import velretix.q_misc_util.my_util.DQuaternion;
import velretix.q_misc_util.my_util.Plane;
import velretix.q_misc_util.my_util.RayTraceResult;

/**
 * Client-side portal support for the physics staff: lets a ship behind a portal, or on the far
 * half of a straddle, be aimed at, grabbed and dragged, and keeps the drag and its beam working
 * when the player or the ship goes through a portal.
 */
public final class IPPhysicsStaffPortalsClient {
	
	private static final Logger LOGGER = LogUtils.getLogger();
	
	/**
	 * Prefix for remote procedure names on the server; a method name such as "grab" is appended to
	 * it when calling `tellServerToInvoke`.
	 */
	private static final String SERVER =
		"velretix.imm_ptl.core.compat.sable_integration.IPPhysicsStaffPortals.RemoteCallables.";
	
	/**
	 * Ticks a dragged ship may be reported removed before the drag counts as lost.
	 */
	private static final int MOVE_MESSAGE_GRACE_TICKS = 10;
	/**
	 * Ticks to wait for a moved ship to show up in its new level before the drag is given up.
	 */
	private static final int MOVED_SHIP_TIMEOUT_TICKS = 100;
	
	/** The ship found by the current pick across a portal or straddle, if any. */
	@Nullable
	private static Picked picked;
	
	/** The pick at the last use of the staff, so the beam can be followed afterwards. */
	@Nullable
	private static Picked lastPicked;
	
	/** The drag currently held by the local player. */
	@Nullable
	private static Drag drag;
	
	/** The pick used for rendering, cached per frame. */
	@Nullable
	private static PickResult hover;
	/**
	 * Frame index at which `hover` was computed; `hoverPick` recomputes whenever
	 * `RenderStates.frameIndex` differs from it.
	 */
	private static int hoverFrame = -1;
	
	/** Beam start from the main render pass, reused when drawing the beam inside a portal. */
	@Nullable
	private static Vec3 beamStart;
	
	/**
	 * A ship that will be grabbed, together with how to reach it.
	 *
	 * @param frame The similarity between the player's view and the ship's level.
	 * @param chain The portal links sent to the server when grabbing.
	 */
	public record Picked(ClientSubLevel ship, BlockHitResult hit, IPPortalSimilarity frame, CompoundTag chain) {}
	
	/**
	 * The hit handed to stock, and the ship behind it if one was picked across a portal or straddle.
	 */
	public record PickResult(HitResult hit, @Nullable Picked picked) {}
	
	/**
	 * A drag currently held by the local player.
	 */
	private static final class Drag {
		/**
		 * Replaced in `tick` when the ship shows up in a new level. `tick` compares it by identity
		 * with the handler's session to notice that the stock drag has ended or been replaced.
		 */
		PhysicsStaffClientHandler.ClientDragSession session;
		/**
		 * Kept as a UUID, not the SubLevel, because the ship object found after a move to another
		 * level is a different one.
		 */
		final UUID ship;
		/** The dimension the player is in. */
		ResourceKey<Level> playerDim;
		/** The similarity between the player's view and the ship's level. */
		IPPortalSimilarity frame;
		/** Dimension the server reported the ship moved to, until it is found there. */
		@Nullable
		ResourceKey<Level> movedTo;
		/** Reported moves not yet applied to {@link #frame}. */
		@Nullable
		IPPortalSimilarity pendingMove;
		/** Plot offset accumulated from reported moves, applied to the drag anchor. */
		BlockPos shift = BlockPos.ZERO;
		/** Ticks spent waiting for the moved ship. */
		int waited;
		/** Consecutive ticks the ship has been reported removed. */
		int removedFor;
		/** The drag cannot be carried on and should be dropped. */
		boolean lost;
		
		/**
		 * `movedTo` and `pendingMove` start null, `shift` starts at zero and the counters at zero,
		 * so a new drag has no move in progress.
		 */
		Drag(PhysicsStaffClientHandler.ClientDragSession session, UUID ship, ResourceKey<Level> playerDim, IPPortalSimilarity frame) {
			this.session = session;
			this.ship = ship;
			this.playerDim = playerDim;
			this.frame = frame;
		}
	}
	
	private IPPhysicsStaffPortalsClient() {
	}
	
	/**
	 * The staff's own pick when it is used; remembers a ship found across a portal or straddle.
	 */
	public static HitResult pick(LocalPlayer player, HitResult own) {
		// Uses partial tick 1 so the ray starts at the player's current eye position. The ship
		// found is kept for `pickedShip` and `onDragStarted`.
		PickResult result = pickFor(player, own, 1f);
		picked = result.picked();
		return result.hit();
	}
	
	/**
	 * The staff's pick for rendering, computed once per frame.
	 */
	public static HitResult hoverPick(LocalPlayer player, float partialTick, Supplier<HitResult> own) {
		// Stock's own pick, supplied lazily, is evaluated only when the cache is refreshed, at
		// most once per frame index.
		if (hover == null || hoverFrame != RenderStates.frameIndex) {
			hover = pickFor(player, own.get(), partialTick);
			hoverFrame = RenderStates.frameIndex;
		}
		return hover.hit();
	}
	
	/**
	 * The ship to highlight as hovered in the given level.
	 */
	@Nullable
	public static SubLevel hoverShip(Level level, @Nullable SubLevel own) {
		// With no ship picked across a portal, stock's ship is highlighted only while the player's
		// own level is being drawn. In any other level, nothing is highlighted.
		if (hover == null || hover.picked() == null) {
			LocalPlayer player = Minecraft.getInstance().player;
			return player == null || player.level() == level ? own : null;
		}
		// A ship picked across a portal is highlighted both in its own level and in any level it
		// is projected into.
		return isShown(hover.picked().ship(), level) ? hover.picked().ship() : null;
	}
	
	private static PickResult pickFor(LocalPlayer player, HitResult own, float partialTick) {
		Vec3 eye = player.getEyePosition(partialTick);
		// The ray runs from the eye along the view vector for `PhysicsStaffItem.RANGE` blocks.
		return pickAlong(player, eye, eye.add(player.getViewVector(partialTick).scale(PhysicsStaffItem.RANGE)), own, partialTick);
	}
	
	/**
	 * Picks along the ray from {@code eye} to {@code end}, preferring a ship on the far half of a
	 * straddle or behind a portal when it is nearer than stock's own hit.
	 */
	public static PickResult pickAlong(LocalPlayer player, Vec3 eye, Vec3 end, HitResult own, float partialTick) {
		// Outside a client level there is nothing to search, so stock's hit is returned unchanged.
		if (!(player.level() instanceof ClientLevel level)) {
			return new PickResult(own, null);
		}
		// A hit on a portal placeholder block counts as a miss, so the portal's own block does not
		// stop the search behind it.
		boolean ownMissed = own.getType() == HitResult.Type.MISS ||
			own instanceof BlockHitResult block && level.getBlockState(block.getBlockPos()).getBlock() == PortalPlaceholderBlock.instance;
		// Stock's hit location is converted to world space before measuring. For example, with
		// stock's hit 5 blocks away, a far-half ship at 3 blocks is taken and one at 7 is ignored.
		double limit = ownMissed ? Double.POSITIVE_INFINITY
			: eye.distanceTo(IPShipBlockInteraction.toWorld(level, own.getLocation()));
		Picked best = null;
		// Searches straddled ships in the player's level along the same ray; `pickBehind` makes
		// the same call with the flag set to true.
		IPStraddlePick.Hit farHalf = IPStraddlePick.nearest(level, eye, end, partialTick, false);
		if (farHalf != null && farHalf.distance() < limit) {
			// No portal has been crossed yet, so the frame starts as identity with an empty chain.
			// `picked` may still add a link for the far half.
			best = picked(farHalf, IPPortalSimilarity.IDENTITY, new ListTag());
			// The limit shrinks only when the hit resolved to a ship, so a portal must then be
			// nearer than that ship.
			if (best != null) limit = farHalf.distance();
		}
		Optional<Pair<Portal, RayTraceResult>> through = PortalUtils.raytracePortals(
			level, eye, end, true,
			portal -> portal.isVisible() && IPPhysicsStaffPortals.isMappable(portal)
		);
		// Only the nearest visible, mappable portal that is nearer than the current best is
		// followed.
		if (through.isPresent() && eye.distanceTo(through.get().getSecond().hitPos()) < limit) {
			Picked behind = pickBehind(player, level, through.get().getFirst(), through.get().getSecond().hitPos(), end, partialTick);
			// A portal in the way with no ship behind it: report a miss at the end of the ray.
			if (behind != null) best = behind;
			else if (best == null) return new PickResult(BlockHitResult.miss(
				end, Direction.getNearest(end.x - eye.x, end.y - eye.y, end.z - eye.z), BlockPos.containing(end)
			), null);
		}
		// The chosen ship's block hit replaces stock's. Without one, stock's hit stands and no
		// ship is remembered.
		return best != null ? new PickResult(best.hit(), best) : new PickResult(own, null);
	}
	
	/**
	 * The ship to grab: the picked one if any, otherwise stock's.
	 */
	@Nullable
	public static ClientSubLevel pickedShip(@Nullable ClientSubLevel own) {
		// A ship picked across a portal overrides stock's choice; otherwise stock's ship, possibly
		// null, is grabbed.
		return picked != null ? picked.ship() : own;
	}
	
	/**
	 * The staff has been used; the pick is kept in {@link #lastPicked} for the beam.
	 */
	public static void afterItemUsed() {
		// Clears `picked` so a later use cannot start a drag from a stale pick. The pick stays in
		// `lastPicked` for beam drawing and `frameOf`.
		lastPicked = picked;
		picked = null;
	}
	
	/**
	 * Continues the ray on the destination side of the portal, from the transformed portal hit to
	 * the transformed ray end. It finds the nearest ship there and accepts it only when it is
	 * nearer than the first terrain hit. The frame starts from the portal's map, and the chain
	 * holds one non-inverted link naming the portal and the dimension it stands in.
	 */
	@Nullable
	private static Picked pickBehind(LocalPlayer player, ClientLevel level, Portal portal, Vec3 portalHit, Vec3 end, float partialTick) {
		// A destination that is not loaded on the client has no ships to find.
		ClientLevel dest = ClientWorldLoader.getOptionalWorld(portal.getDestDim());
		if (dest == null) return null;
		// Terrain behind the portal, ignoring sub-levels, blocks the pick.
		Vec3 from = portal.transformPoint(portalHit);
		Vec3 to = portal.transformPoint(end);
		ClipContext terrainRay = new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player);
		((ClipContextExtension) terrainRay).sable$setSubLevelIgnoring(ship -> true);
		BlockHitResult terrain = dest.clip(terrainRay);
		// With no terrain hit, any ship along the ray qualifies.
		double toTerrain = terrain.getType() == HitResult.Type.MISS ? Double.POSITIVE_INFINITY : from.distanceTo(terrain.getLocation());
		IPStraddlePick.Hit behind = IPStraddlePick.nearest(dest, from, to, partialTick, true);
		// A ship at exactly the terrain distance or beyond it is hidden behind the terrain and
		// rejected.
		if (behind == null || behind.distance() >= toTerrain) return null;
		ListTag chain = new ListTag();
		chain.add(link(portal.getUUID(), level.dimension(), false));
		return picked(behind, IPPhysicsStaffPortals.mapOf(portal), chain);
	}
	
	/**
	 * Resolves a pick hit to the ship it landed on. Null when there is no ship there.
	 */
	@Nullable
	private static Picked picked(IPStraddlePick.Hit hit, IPPortalSimilarity before, ListTag chain) {
		// The target may be in another dimension than the level searched. If that level is not
		// loaded on the client, no ship is returned.
		ClientLevel shipLevel = ClientWorldLoader.getOptionalWorld(hit.target().dimension());
		SubLevel ship = shipLevel == null ? null : IPStraddleCut.shipAt(shipLevel, hit.target().hit().getBlockPos());
		// Only a client sub-level can be grabbed; a plain block or non-client sub-level yields
		// null.
		if (!(ship instanceof ClientSubLevel clientShip)) return null;
		IPPortalSimilarity frame = before;
		// When the hit lies on a straddle's far half, the frame is extended by the inverse of that
		// straddle's map. The extra link is marked inverse and names the ship's level.
		if (hit.farHalf() != null) {
			frame = frame.then(hit.farHalf().map().inverse());
			chain.add(link(hit.farHalf().portal(), shipLevel.dimension(), true));
		}
		// The chain is wrapped under "links", the key `onDragStarted` reads back as a list of
		// compound tags, NBT type 10.
		CompoundTag tag = new CompoundTag();
		tag.put("links", chain);
		return new Picked(clientShip, hit.target().hit(), frame, tag);
	}
	
	/**
	 * One portal hop for the server: the portal's UUID, the dimension it stands in, and whether
	 * its map is applied inverted.
	 */
	private static CompoundTag link(UUID portal, ResourceKey<Level> portalDim, boolean inverse) {
		CompoundTag link = new CompoundTag();
		link.putUUID("portal", portal);
		link.putString("dim", portalDim.location().toString());
		link.putBoolean("inverse", inverse);
		return link;
	}
	
	/**
	 * {@code PhysicsStaffClientHandler.startDragging} after the stock drag exists.
	 */
	public static void onDragStarted(
		@Nullable PhysicsStaffClientHandler.ClientDragSession session, SubLevel ship, LocalPlayer player
	) {
		// Stock started no drag, so any earlier drag record is dropped too.
		if (session == null) {
			drag = null;
			return;
		}
		// The remembered pick applies only if it is the very ship object stock began dragging.
		// Otherwise the drag is treated as ordinary, with an identity frame.
		Picked across = picked != null && picked.ship() == ship ? picked : null;
		IPPortalSimilarity frame = across != null ? across.frame() : IPPortalSimilarity.IDENTITY;
		// Records the player's current dimension so `tick` can notice when the player leaves it.
		drag = new Drag(session, ship.getUniqueId(), player.level().dimension(), frame);
		// For an ordinary grab the tag stays empty, so the server receives no links.
		CompoundTag chain = new CompoundTag();
		if (across != null) {
			// Measure the drag distance to where the player sees the grabbed point.
			Vec3 anchor = ship.logicalPose().transformPosition(JOMLConversion.toMojang(session.dragLocalAnchor()));
			session.setDistance(Math.clamp(player.getEyePosition().distanceTo(frame.unmapPoint(anchor)), 2, PhysicsStaffItem.RANGE));
			// Take the portal's rotation out of the drag orientation.
			session.dragOrientation().premul(new Quaterniond(frame.rotation()).conjugate());
			chain.put("links", across.chain().getList("links", 10));
			LOGGER.info("[IPStaff] dragging ship {} of {} across a portal", ship.getUniqueId(), ship.getLevel().dimension().location());
		}
		// The grab is always sent, with the ship's own dimension, even when no portal is involved.
		McRemoteProcedureCallClient.tellServerToInvoke(SERVER + "grab", ship.getUniqueId(), ship.getLevel().dimension(), chain);
	}
	
	/**
	 * Invoked by the server.
	 */
	public static final class RemoteCallables {
		private RemoteCallables() {
		}
		
		/**
		 * The player was carried through a portal while dragging.
		 */
		public static void onCarriedThrough(ResourceKey<Level> dim, Vec3 origin, Vec3 dest, DQuaternion rotation, double scale) {
			// Rebuilds the crossing as a similarity from origin, destination, normalized rotation
			// and scale.
			IPPortalSimilarity through = new IPPortalSimilarity(
				new IPPortalIsometry(origin, dest, new Quaterniond(rotation.x, rotation.y, rotation.z, rotation.w).normalize()), scale
			);
			// Both the staff drag and the handle client are given the same crossing.
			IPPhysicsStaffPortalsClient.onPlayerTeleported(through, dim);
			IPHandlePortalsClient.onPlayerTeleported(through, dim);
		}
		
		/**
		 * The dragged ship was moved to another level; it is picked up again in {@link #tick}.
		 */
		public static void onShipMoved(UUID ship, ResourceKey<Level> dim, BlockPos shift, Vec3 origin, Vec3 dest, DQuaternion rotation, double scale) {
			Drag current = drag;
			// Reports about a ship other than the one being dragged, or arriving with no drag, are
			// ignored.
			if (current == null || !current.ship.equals(ship)) return;
			IPPortalSimilarity through = new IPPortalSimilarity(
				new IPPortalIsometry(origin, dest, new Quaterniond(rotation.x, rotation.y, rotation.z, rotation.w).normalize()), scale
			);
			// Several moves reported before the ship is found are composed in the order they
			// arrive.
			current.pendingMove = current.pendingMove == null ? through : current.pendingMove.then(through);
			// Shifts add up only while an earlier move is still unresolved. For example, (16,0,0)
			// then (0,0,32) before the ship appears gives (16,0,32); once resolved, the next move
			// starts fresh.
			current.shift = current.movedTo != null ? current.shift.offset(shift) : shift;
			current.movedTo = dim;
			// Each report restarts the timeout, so the 100 ticks count from the latest move.
			current.waited = 0;
			LOGGER.info("[IPStaff] dragged ship {} moved to {}", ship, dim.location());
		}
	}
	
	/**
	 * {@code PhysicsStaffClientHandler.tick}: drops the drag when the player left its dimension,
	 * and moves the drag session onto the ship once it shows up in the level it was moved to.
	 */
	public static void tick(PhysicsStaffClientHandler handler) {
		Drag current = drag;
		if (current == null) return;
		// The stock handler no longer holds this session, so the drag record is dropped.
		if (handler.getDragSession() != current.session) {
			drag = null;
			return;
		}
		LocalPlayer player = Minecraft.getInstance().player;
		// Marking the drag lost makes `isDragLost` report true for it on stock's next check.
		if (player == null || !player.level().dimension().equals(current.playerDim)) {
			current.lost = true;
			return;
		}
		if (current.movedTo == null) return;
		ClientLevel level = ClientWorldLoader.getOptionalWorld(current.movedTo);
		// Look the ship up by the shifted anchor position in its new level.
		Vector3d shiftedAnchor = new Vector3d(current.session.dragLocalAnchor())
			.add(current.shift.getX(), current.shift.getY(), current.shift.getZ());
		// The ship is found by the level position of the shifted anchor and accepted only if it
		// has the same UUID.
		SubLevel atAnchor = level == null ? null : Sable.HELPER.getContaining(level, shiftedAnchor);
		SubLevel moved = atAnchor != null && atAnchor.getUniqueId().equals(current.ship) ? atAnchor : null;
		if (moved == null || moved.isRemoved()) {
			// Each tick without the ship counts toward the timeout; the drag is marked lost on the
			// 101st tick.
			if (++current.waited > MOVED_SHIP_TIMEOUT_TICKS) {
				LOGGER.info("[IPStaff] ship {} never showed up in {}; drag ended", current.ship, current.movedTo.location());
				current.lost = true;
			}
			return;
		}
		PhysicsStaffClientHandler.ClientDragSession old = current.session;
		Vector3d anchor = new Vector3d(old.dragLocalAnchor())
			.add(current.shift.getX(), current.shift.getY(), current.shift.getZ());
		// The new session keeps the old orientation and distance but points at the moved ship with
		// the shifted anchor. It is installed into the handler through the accessor.
		PhysicsStaffClientHandler.ClientDragSession next = new PhysicsStaffClientHandler.ClientDragSession(
			moved, anchor, old.dragOrientation(), old.distance()
		);
		((IPPhysicsStaffClientHandlerAccessor) handler).ip_setDragSession(next);
		// Shift the local player's beam end along with the ship.
		LocalPlayer self = Minecraft.getInstance().player;
		// The local beam's current, previous and server end points are all moved by the same plot
		// offset, so the beam does not jump to the old plot.
		if (self != null && ((IPPhysicsStaffClientHandlerAccessor) handler)
			.ip_getBeams().get(self.getUUID()) instanceof IPPhysicsStaffBeamAccessor beam) {
			Vec3 shift = Vec3.atLowerCornerOf(current.shift);
			beam.ip_setEnd(beam.ip_getEnd().add(shift));
			beam.ip_setPreviousEnd(beam.ip_getPreviousEnd().add(shift));
			beam.ip_setServerEnd(beam.ip_getServerEnd().add(shift));
		}
		// Updating the stored session keeps the identity check at the top of the next tick
		// passing.
		current.session = next;
		// Reported moves are folded into the frame only now that the ship has been found.
		if (current.pendingMove != null) {
			current.frame = current.frame.then(current.pendingMove);
			current.pendingMove = null;
		}
		current.movedTo = null;
		current.shift = BlockPos.ZERO;
		current.removedFor = 0;
	}
	
	/**
	 * {@code PhysicsStaffClientHandler#tick}'s lost-ship check. A short removal of the dragged
	 * ship is tolerated, and none at all while a move is pending.
	 */
	public static boolean isDragLost(SubLevel ship, boolean removed) {
		Drag current = drag;
		// For ships other than the dragged one, stock's removed flag is passed through unchanged.
		if (current == null || !ship.getUniqueId().equals(current.ship)) return removed;
		if (current.lost) return true;
		if (!removed) {
			// Any tick where the ship is present resets the consecutive-removal count.
			current.removedFor = 0;
			return false;
		}
		// While a move is pending, removal never counts as loss. Otherwise the drag is lost on the
		// 11th consecutive removed tick.
		return current.movedTo == null && ++current.removedFor > 10;
	}
	
	/**
	 * {@code IPPlayerMoving.onPlayerTeleported}: carries the drag across the portal the player
	 * went through.
	 */
	public static void onPlayerTeleported(Portal portal) {
		Drag current = drag;
		if (current == null) return;
		// A portal whose map cannot be carried ends the drag.
		if (!IPPhysicsStaffPortals.isMappable(portal)) {
			current.lost = true;
			return;
		}
		onPlayerTeleported(IPPhysicsStaffPortals.mapOf(portal), portal.getDestDim());
	}
	
	/**
	 * Same, for a portal given as its similarity.
	 */
	static void onPlayerTeleported(IPPortalSimilarity through, ResourceKey<Level> dim) {
		Drag current = drag;
		if (current == null) return;
		// The inverse of the crossing is applied before the old frame, so `unmapPoint` lands ship
		// points on the player's new side of the portal.
		current.frame = through.inverse().then(current.frame);
		current.playerDim = dim;
		// The held orientation turns with the crossing's rotation.
		current.session.dragOrientation().premul(through.rotation());
		if (through.isScaled()) {
			// A scaling portal scales the hold distance, clamped to 2 to RANGE. For example, scale
			// 2 on a distance of 10 gives 20, capped at RANGE.
			current.session.setDistance(Math.clamp(current.session.distance() * through.scale(), 2, PhysicsStaffItem.RANGE));
		}
	}
	
	/**
	 * The ship the local player's beam is attached to.
	 */
	@Nullable
	public static ClientSubLevel beamShip(UUID owner, @Nullable ClientSubLevel own) {
		// Beams of other players are left to stock.
		if (!isLocalPlayer(owner)) return own;
		Drag current = drag;
		if (current != null) {
			// While dragging, the session's ship is used. It is hidden only once it is both
			// removed and the drag is lost.
			return current.session.dragSubLevel() instanceof ClientSubLevel ship
				&& (!ship.isRemoved() || !current.lost) ? ship : null;
		}
		// After a use that started no drag, the beam follows the last picked ship until that ship
		// is removed.
		if (lastPicked != null) {
			return lastPicked.ship().isRemoved() ? null : lastPicked.ship();
		}
		return own;
	}
	
	/**
	 * The local player as the beam's owner while rendering inside a portal, when the beam goes
	 * through one.
	 */
	@Nullable
	public static Player beamPlayer(UUID owner, @Nullable Player own) {
		// This only applies when stock found no player, inside portal rendering, for the local
		// player's beam.
		if (own != null || !PortalRendering.isRendering() || !isLocalPlayer(owner)) return own;
		// The local player is supplied only when the beam has a portal frame to go through.
		return beamFrame() != null ? Minecraft.getInstance().player : null;
	}
	
	/**
	 * The segment of the local player's beam to draw in the current render layer.
	 *
	 * @return The segment, or null if it is not drawn in this layer at all.
	 */
	@Nullable
	public static Vec3[] beamSegment(UUID owner, Vec3 start, Vec3 end) {
		// Other players' beams are drawn as given, in every layer.
		if (!isLocalPlayer(owner)) return new Vec3[]{start, end};
		IPPortalSimilarity frame = beamFrame();
		// The beam end lies in the ship's level, so it is unmapped into the player's view.
		Vec3 seen = frame == null ? end : frame.unmapPoint(end);
		if (!PortalRendering.isRendering()) {
			// The main pass records the start for reuse by the portal pass, where the incoming
			// start may differ.
			beamStart = start;
			return new Vec3[]{start, seen};
		}
		// Only drawn through the first portal layer, and only when it passes through that portal.
		if (frame == null || PortalRendering.getPortalLayer() != 1) return null;
		Vec3 from = beamStart != null ? beamStart : start;
		Portal portal = PortalRendering.getRenderingPortal();
		// The seen segment must actually cross the portal being rendered.
		if (portal.rayTrace(from, seen) == null) return null;
		// Both ends are carried through the rendered portal so the segment appears in that
		// portal's view.
		return new Vec3[]{portal.transformPoint(from), portal.transformPoint(seen)};
	}
	
	@Nullable
	private static IPPortalSimilarity beamFrame() {
		// A live drag's frame wins over the last pick's.
		return drag != null ? drag.frame : lastPicked != null ? lastPicked.frame() : null;
	}
	
	/**
	 * Maps the drag's aim point to where the player sees it.
	 */
	public static Vector3d aimPoint(Vector3d point) {
		Drag current = drag;
		// Without a drag the point passes through; otherwise the given vector is overwritten in
		// place and returned.
		if (current == null) return point;
		Vec3 seen = current.frame.unmapPoint(new Vec3(point.x, point.y, point.z));
		return point.set(seen.x, seen.y, seen.z);
	}
	
	/**
	 * Whether a ship's lock icon is hidden by the active clipping plane or a portal in the way.
	 */
	public static boolean hidesLockIcon(SubLevel ship) {
		if (!(ship instanceof ClientSubLevel clientShip)) return false;
		// Uses the ship's render pose position for the visibility test.
		Vector3dc position = clientShip.renderPose().position();
		Vec3 pos = new Vec3(position.x(), position.y(), position.z());
		if (PortalRendering.isRendering()) {
			// Inside a portal view, the icon is hidden when the ship lies on the non-positive side
			// of the active clipping plane.
			Plane plane = PortalRendering.getActiveClippingPlane();
			return plane != null && !plane.isPointOnPositiveSide(pos);
		}
		// In the main view, any visible portal between the camera and the ship hides the icon.
		return PortalUtils.raytracePortals(ship.getLevel(), Minecraft.getInstance().gameRenderer.getMainCamera().getPosition(), pos, true, Portal::isVisible).isPresent();
	}
	
	/**
	 * Maps a point in the ship's level to where the player sees it.
	 */
	public static Vec3 toPlayerWorld(SubLevel ship, Vec3 point) {
		IPPortalSimilarity frame = frameOf(ship);
		// A ship with no known frame is assumed to be seen where it is.
		return frame == null ? point : frame.unmapPoint(point);
	}
	
	/**
	 * Where a particle at a plot position of the ship is shown in the given level.
	 */
	public static Vec3 particlePos(SubLevel ship, Level level, Vec3 plotPos) {
		// Particles in the ship's own level, or of ships with no frame, keep their plot position.
		// Otherwise they are moved to world space by the logical pose, then unmapped into the
		// player's view.
		if (ship.getLevel() == level || frameOf(ship) == null) return plotPos;
		return toPlayerWorld(ship, ship.logicalPose().transformPosition(plotPos));
	}
	
	/**
	 * Whether stock's hover box is hidden because the dragged ship is not shown in the level.
	 */
	public static boolean hidesHoverBox(@Nullable Level level) {
		// A null level hides the box whenever a drag is held.
		return drag != null && (level == null || !isShown(drag.session.dragSubLevel(), level));
	}
	
	/** Whether the ship is in the level or projected into it. */
	private static boolean isShown(SubLevel ship, Level level) {
		// True when the ship belongs to the level or a straddle projection of it into that level
		// exists.
		return ship.getLevel() == level || IPStraddleCut.projectionOf(level, ship) != null;
	}
	
	/**
	 * Draws stock's selection box. For a ship of another level projected into the rendered one,
	 * it is drawn with the ship's level set and the pose stack moved by the projection; for a ship
	 * of another level that is not projected, nothing is drawn.
	 */
	public static void renderSelection(Vec3 camera, PoseStack poseStack, Runnable render) {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel rendered = minecraft.level;
		SubLevel ship = selectionShip();
		// With no ship, or a ship of the rendered level, stock draws as usual.
		if (ship == null || rendered == null || ship.getLevel() == rendered) {
			render.run();
			return;
		}
		IPStraddleCut.Projection projection = IPStraddleCut.projectionOf(rendered, ship);
		// A ship of another level that is not projected into the rendered one gets no box.
		if (projection == null || !(ship.getLevel() instanceof ClientLevel shipLevel)) return;
		IPPortalSimilarity map = projection.map();
		// The pose stack is moved by how far the projection carries the camera, then rotated and,
		// when scaled, scaled by the projection.
		Vec3 offset = map.mapPoint(camera).subtract(camera);
		poseStack.pushPose();
		poseStack.translate(offset.x, offset.y, offset.z);
		poseStack.mulPose(new Quaternionf().set(map.rotation()));
		if (map.isScaled()) {
			float scale = (float) map.scale();
			poseStack.scale(scale, scale, scale);
		}
		// The client level is swapped so stock reads the ship's level. It is restored and the pose
		// popped even if rendering throws.
		minecraft.level = shipLevel;
		try {
			render.run();
		} finally {
			minecraft.level = rendered;
			poseStack.popPose();
		}
	}
	
	@Nullable
	private static SubLevel selectionShip() {
		// A held drag's ship takes priority over the hovered pick.
		if (drag != null) return drag.session.dragSubLevel();
		return hover != null && hover.picked() != null ? hover.picked().ship() : null;
	}
	
	@Nullable
	private static IPPortalSimilarity frameOf(SubLevel ship) {
		// The current pick is checked first, then the drag, then the last pick. The drag is
		// matched by UUID because its ship object can be replaced after a move.
		if (picked != null && picked.ship() == ship) return picked.frame();
		if (drag != null && drag.ship.equals(ship.getUniqueId())) return drag.frame;
		if (lastPicked != null && lastPicked.ship() == ship) return lastPicked.frame();
		return null;
	}
	
	private static boolean isLocalPlayer(UUID id) {
		// False while no local player exists.
		LocalPlayer player = Minecraft.getInstance().player;
		return player != null && player.getUUID().equals(id);
	}
}
