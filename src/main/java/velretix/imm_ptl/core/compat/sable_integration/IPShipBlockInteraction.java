/*
 * Static facade for aiming at and acting on ship blocks through portals. Every method tests SABLE
 * before touching the straddle, pick, seat-view or sync classes. Without sable it falls back to
 * plain results: the location unchanged, false, null, a single reach point at the block centre, or
 * the player list unchanged. Server hooks for players leaving a level or dropping client levels
 * are forwarded on the same condition.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Tuple;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleInteraction;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddlePick;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleSeatView;
import velretix.imm_ptl.core.portal.Portal;

/**
 * Entry points for aiming at and acting on ship blocks through portals. Each delegates to the
 * sable-specific code when sable is loaded and falls back to the plain behaviour otherwise.
 */
public final class IPShipBlockInteraction {
	/**
	 * Read once when the class initialises.
	 */
	private static final boolean SABLE = ModList.get().isLoaded("sable");
	
	/** an aimed block through a portal: its world, and a miss/hit there. */
	public record Target(ResourceKey<Level> dimension, BlockHitResult hit) {
	}
	
	private IPShipBlockInteraction() {
	}
	
	/**
	 * Maps a plot-space location to world space; other locations are returned unchanged.
	 */
	public static Vec3 toWorld(Level level, Vec3 location) {
		return SABLE && IPSableCompatHelper.isPlotSpacePosition(location.x, location.z)
				? IPStraddleInteraction.toWorld(level, location) : location;
	}
	
	public static boolean isShipPortalBlock(Level level, BlockPos pos) {
		// The plot-space test uses the block centre, x + 0.5 and z + 0.5, before asking whether
		// the block is a ship portal block.
		return SABLE && IPSableCompatHelper.isPlotSpacePosition(pos.getX() + 0.5, pos.getZ() + 0.5)
				&& IPStraddleInteraction.isShipPortalBlock(level, pos);
	}
	
	/** A fresh pick begins with no far-side target. */
	public static void onPickStart() {
		if (SABLE) IPStraddlePick.onPickStart();
	}
	
	/**
	 * The through-portal refinement of a terrain pick — see
	 * {@link IPStraddlePick#refineRemoteTarget}; null without sable.
	 */
	@Nullable
	public static Target refineRemoteTarget(
			Level world, Vec3 from, Vec3 to, BlockHitResult terrain, float partialTick) {
		return SABLE ? IPStraddlePick.refineRemoteTarget(world, from, to, terrain, partialTick) : null;
	}
	
	/**
	 * The far-side target aimed through a portal along the ray within the limit, or null.
	 */
	@Nullable
	public static Target pickFarHalf(
			Level level, Vec3 from, Vec3 to, double limit, float partialTick) {
		return SABLE ? IPStraddlePick.pickFarHalf(level, from, to, limit, partialTick) : null;
	}
	
	/** The portal being looked through while seated, or null. */
	@Nullable
	public static Portal seatedViewPortal(float partialTick) {
		if (!SABLE) return null;
		// Each seated-view method computes the crossing separately, so a caller needing both
		// portal and origin triggers two evaluations.
		IPStraddleSeatView.Crossing crossing = IPStraddleSeatView.crossing(partialTick);
		return crossing == null ? null : crossing.portal();
	}
	
	/**
	 * The origin of the seated view crossing, or null.
	 */
	@Nullable
	public static Vec3 seatedViewOrigin(float partialTick) {
		if (!SABLE) return null;
		IPStraddleSeatView.Crossing crossing = IPStraddleSeatView.crossing(partialTick);
		return crossing == null ? null : crossing.origin();
	}
	
	/** Whether the installed target is the far side rather than primary-ray geometry. */
	public static boolean isFarHalfTarget() {
		// Short-circuits to false without sable, so IPStraddlePick is not reached.
		return SABLE && IPStraddlePick.isFarHalfTarget();
	}
	
	/** The (dimension, point) pairs used for the reach checks of a block interaction. */
	public static List<Tuple<ResourceKey<Level>, Vec3>> reachPoints(ServerLevel world, BlockPos pos) {
		// Fallback example: pos (10, 64, -3) yields the single pair (this world's dimension,
		// (10.5, 64.5, -2.5)).
		return SABLE ? IPStraddleInteraction.reachPoints(world, pos)
				: List.of(new Tuple<>(world.dimension(), Vec3.atCenterOf(pos)));
	}
	
	public static void onPlayerLeftLevel(ServerPlayer player, ServerLevel from) {
		if (SABLE) IPShipThroughPortalSync.onPlayerLeftLevel(player, from);
	}
	
	public static void onClientLevelsDropped(ServerPlayer player) {
		if (SABLE) IPShipThroughPortalSync.onClientLevelsDropped(player);
	}
	
	public static List<ServerPlayer> withPortalViewers(
			ServerLevel level, ChunkPos pos, List<ServerPlayer> players) {
		// Without sable the same list instance is returned unchanged.
		return SABLE ? IPShipThroughPortalSync.withPortalViewers(level, pos, players) : players;
	}
}
