/*
 * Holds two pieces of static state that drill code brackets with begin and end calls: the far
 * sides a block search looks through, and the breaker's far-side position while a far block
 * breaks. Each begin call returns the value it replaced, and the matching end call puts that value
 * back, so calls must be paired and may nest. searchState consults IPFarBlocks only while a search
 * is open. treeDropMotion changes drop motion only while a break is open, and sendProgress
 * forwards crack progress to viewers of the far block.
 */
package velretix.imm_ptl.core.compat.create_integration;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.sable_straddle.IPStraddle;

/**
 * Lets drills find and break blocks seen through IP portals.
 *
 * <p>While a search is open ({@link #beginSearch}), {@link #searchState} answers
 * from the far-side copies. While a far block breaks ({@link #beginBreak}), tree
 * drops are aimed from the breaker's position mapped onto the far side.
 */
public final class IPDrillPortals {
	
	private IPDrillPortals() {}
	
	/**
	 * The far sides the current block search looks through; empty when no search
	 * is open. While it is non-empty {@link #searchState} answers from the far copies.
	 */
	private static List<IPStraddle.FarSide> searchSides = List.of();
	
	/**
	 * The breaker's position mapped onto the far side while a far block breaks,
	 * else null. Set between {@link #beginBreak} and {@link #endBreak}.
	 */
	@Nullable
	private static Vec3 breakingFrom;
	
	/**
	 * Opens a block search through the far sides of {@code ship} and returns the
	 * sides that were open before, so the caller hands them back to
	 * {@link #endSearch} when the search is over.
	 */
	public static List<IPStraddle.FarSide> beginSearch(@Nullable SubLevel ship) {
		// Saving the old list instead of clearing it lets searches nest: an inner endSearch
		// restores the outer search's sides rather than closing every search.
		List<IPStraddle.FarSide> previous = searchSides;
		searchSides = IPFarBlocks.farSides(ship);
		return previous;
	}
	
	/**
	 * An empty list marks "no search open", so passing List.of() closes the search and makes
	 * searchState return null.
	 */
	public static void endSearch(List<IPStraddle.FarSide> previous) {
		searchSides = previous;
	}
	
	/**
	 * The state of the far copy standing at {@code pos}, or null when there is
	 * none or no search is open. See {@link IPFarBlocks#farSides}.
	 */
	@Nullable
	public static BlockState searchState(BlockPos pos) {
		// The field is read once, so the emptiness check and the lookup both use the same list.
		List<IPStraddle.FarSide> sides = searchSides;
		// The empty case returns before IPFarBlocks is called, so no far lookup happens outside a
		// search.
		if (sides.isEmpty()) {
			return null;
		}
		var far = IPFarBlocks.far(sides, pos);
		return far == null ? null : far.state();
	}
	
	/**
	 * Remembers the breaker's position mapped onto {@code far}'s side and hands
	 * back the previous value, which the caller restores with {@link #endBreak}.
	 */
	@Nullable
	public static Vec3 beginBreak(Level ownLevel, BlockPos breakerPos, IPFarBlocks.Far far) {
		// The previous value is kept for the same reason as in beginSearch: a nested break can
		// restore the outer breaker's position.
		Vec3 previous = breakingFrom;
		// Project the breaker out of its sub-level, then map it onto the far side.
		breakingFrom = far.side().map().mapPoint(
			Sable.HELPER.projectOutOfSubLevel(ownLevel, Vec3.atCenterOf(breakerPos)));
		return previous;
	}
	
	/**
	 * Passing null ends the break, after which isBreakingFar is false and treeDropMotion returns
	 * the planned motion.
	 */
	public static void endBreak(@Nullable Vec3 previous) {
		breakingFrom = previous;
	}
	
	/** True while a far block breaks. */
	public static boolean isBreakingFar() {
		return breakingFrom != null;
	}
	
	/**
	 * The motion of a tree drop at {@code dropAt}: along the line from the
	 * breaker's far-side position to {@code cutAt}, scaled by the drop's distance
	 * to {@code cutAt} divided by 20. Returns {@code planned} when no far block
	 * is breaking.
	 */
	public static Vec3 treeDropMotion(Vec3 dropAt, BlockPos cutAt, Vec3 planned) {
		Vec3 from = breakingFrom;
		if (from == null) {
			return planned;
		}
		Vec3 cut = Vec3.atCenterOf(cutAt);
		// Example: with from at (0,64,0), cutAt (3,64,0) has centre (3.5,64.5,0.5); a drop 2
		// blocks from that centre scales (3.5,0.5,0.5) by 0.1, giving (0.35,0.05,0.05).
		return cut.subtract(from).scale(dropAt.distanceTo(cut) / 20.0);
	}
	
	/** Sends the breaking progress of the far block to the players viewing it. */
	public static void sendProgress(IPFarBlocks.Far far, int breakerId, int progress) {
		// The packet names the far level's position, not the breaker's own block, and only viewers
		// of far.pos() in far.level() receive it.
		IPFarBlocks.sendToViewers(far.level(), List.of(far.pos()),
			(Packet) new ClientboundBlockDestructionPacket(breakerId, far.pos(), progress));
	}
	
}
