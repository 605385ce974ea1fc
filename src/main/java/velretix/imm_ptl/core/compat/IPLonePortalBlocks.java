/*
 * Removes portal placeholder blocks that no live portal covers any more. Three kinds of request
 * are queued per dimension, each due DELAY_TICKS after it is made: a breakable portal's
 * destruction, a random tick and a neighbour change. Each server tick, process spends a shared
 * budget of CHECKS_PER_TICK on due requests. check first tests the requested cell alone. It then
 * gathers the connected sheet of same-axis placeholders and sets to air every cell of that sheet
 * that no nearby portal holds. Sable plot-space cells are checked only when a portal's removal
 * asked for them.
 */
package velretix.imm_ptl.core.compat;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.sable_integration.IPSableCompatHelper;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortals;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;
import velretix.imm_ptl.core.portal.nether_portal.BlockPortalShape;
import velretix.imm_ptl.core.portal.nether_portal.BreakablePortalEntity;

/**
 * Clears {@link PortalPlaceholderBlock}s that no portal holds any more: those
 * left in the frame of a removed breakable portal, and those found on random
 * ticks or after a neighbour changed. Requested cells are checked a short
 * delay later, a limited number per server tick, together with the connected
 * sheet of placeholders they belong to.
 */
public final class IPLonePortalBlocks {
	
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * The same prefix as IPLonePortalBlocks' counterpart, IPFramedPortalBlocks, so both log under
	 * one tag.
	 */
	private static final String TAG = "[IPPortalBlocks] ";

	/**
	 * How many ticks after a request a cell gets checked
	 */
	private static final int DELAY_TICKS = 10;

	/**
	 * Connected sheets of placeholders bigger than this are not checked
	 */
	private static final int MAX_SHEET = 64 * 64;

	/**
	 * How many pending cells get checked per server tick, over all levels
	 */
	private static final int CHECKS_PER_TICK = 64;

	/**
	 * How many removals get logged with a stack trace
	 */
	private static final int MAX_REMOVAL_TRACES = 10;

	/**
	 * The reason a cell was queued; its text ends up in the log line written when cells are
	 * cleared.
	 */
	private enum Why {
		RANDOM_TICK("found on a random tick"),
		NEIGHBOUR("found after a neighbour changed"),
		REMOVED("left by a removed portal");
		
		final String text;
		
		Why(String text) {
			this.text = text;
		}
	}
	
	/**
	 * A requested check of a cell.
	 *
	 * @param due     the game time from which the cell may be checked
	 * @param why     what the request for the cell claimed
	 * @param removed the removed portal, if the request came from a removal
	 */
	private record Pending(long due, Why why, @Nullable String removed) {};

	/**
	 * Each dimension has a LinkedHashMap, so its requests are checked oldest first. The outer
	 * map's order is unspecified, and that order decides which level spends the shared budget
	 * first.
	 */
	private static final Map<ResourceKey<Level>, Map<BlockPos, Pending>> PENDING = new HashMap<>();

	/**
	 * How many removals were already logged with a stack trace
	 */
	private static int removalTraces;
	
	private IPLonePortalBlocks() {
	}
	
	/**
	 * Registers the leave-level, post-tick and server-stopped listeners; without this call nothing
	 * is queued or processed.
	 */
	public static void init() {
		NeoForge.EVENT_BUS.addListener(EntityLeaveLevelEvent.class, event -> {
			if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
				return;
			}
			Entity entity = event.getEntity();
			// Only breakable portals queue checks here; other portals' placeholders are cleared by
			// IPFramedPortalBlocks.
			if (entity instanceof BreakablePortalEntity brokenPortal) {
				onRemoved(serverLevel, brokenPortal);
			}
		});
		NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> {
			process(event.getServer());
		});
		NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> {
			PENDING.clear();
			removalTraces = 0;
		});
	}
	
	/**
	 * Queues a check of a placeholder cell that got a random tick. Cells in
	 * plot space are skipped.
	 */
	public static void onRandomTick(ServerLevel level, BlockPos pos) {
		// Plot-space cells are not queued here, because check only finds a world position for them
		// after a removal.
		if (!isPlot(pos)) {
			request(level, pos, Why.RANDOM_TICK, null);
		}
	}
	
	/**
	 * Queues a check of a placeholder cell whose neighbour changed. Cells in
	 * plot space are skipped.
	 */
	public static void onNeighbourChanged(ServerLevel level, BlockPos pos) {
		if (!isPlot(pos)) {
			request(level, pos, Why.NEIGHBOUR, null);
		}
	}
	
	/**
	 * Queues every loaded placeholder left in the destroyed portal's shape, tagging each request
	 * with the portal's text form. It logs only when at least one was found.
	 */
	private static void onRemoved(ServerLevel level, BreakablePortalEntity brokenPortal) {
		// only destroyed portals with a block shape, not unloaded ones
		Entity.RemovalReason reason = brokenPortal.getRemovalReason();
		BlockPortalShape shape = brokenPortal.blockPortalShape;
		if (reason == null || !reason.shouldDestroy() || shape == null) {
			return;
		}
		int left = 0;
		for (BlockPos cell : shape.area) {
			if (!level.isLoaded(cell)) {
				continue;
			}
			if (level.getBlockState(cell).getBlock() == PortalPlaceholderBlock.instance) {
				left++;
				request(level, cell, Why.REMOVED, brokenPortal.toString());
			}
		}
		if (left == 0) {
			return;
		}
		// The first MAX_REMOVAL_TRACES logs of each server run pass a Throwable as the last
		// argument, which SLF4J prints as a stack trace of the caller that removed the portal.
		if (removalTraces < MAX_REMOVAL_TRACES) {
			removalTraces++;
			LOGGER.info(
				TAG + "{} removed ({}) with {} portal blocks still in its frame; removed by:",
				brokenPortal, reason, left, new Throwable("stack of the removal")
			);
		} else {
			LOGGER.info(
				TAG + "{} removed ({}) with {} portal blocks still in its frame",
				brokenPortal, reason, left
			);
		}
	}
	
	/**
	 * The stored key is pos.immutable(), so a mutable position reused by the caller cannot change
	 * a map key later.
	 */
	private static void request(ServerLevel level, BlockPos pos, Why why, @Nullable String removed) {
		Map<BlockPos, Pending> pending = PENDING.computeIfAbsent(level.dimension(), k -> new LinkedHashMap<>());
		// an earlier request stays, unless a removal replaces a request of another kind
		Pending was = pending.get(pos);
		// A RANDOM_TICK request followed by a REMOVED one is replaced, with a new due time and the
		// portal text. REMOVED followed by NEIGHBOUR keeps the REMOVED request.
		if (was == null || why == Why.REMOVED && was.why() != Why.REMOVED) {
			pending.put(pos.immutable(), new Pending(level.getGameTime() + DELAY_TICKS, why, removed));
		}
	}
	
	private static void process(MinecraftServer server) {
		if (PENDING.isEmpty()) {
			return;
		}
		// The budget is shared by all levels in one pass; a level reached after it runs out waits
		// for the next tick.
		int budget = CHECKS_PER_TICK;
		Iterator<Map.Entry<ResourceKey<Level>, Map<BlockPos, Pending>>> levels = PENDING.entrySet().iterator();
		while (levels.hasNext()) {
			Map.Entry<ResourceKey<Level>, Map<BlockPos, Pending>> entry = levels.next();
			ServerLevel level = server.getLevel(entry.getKey());
			// Requests for a level the server no longer has are dropped.
			if (level == null) {
				levels.remove();
				continue;
			}
			long now = level.getGameTime();
			// Checks run after the walk, since clearing cells can queue neighbour requests into
			// this map.
			List<Map.Entry<BlockPos, Pending>> taken = new ArrayList<>();
			Iterator<Map.Entry<BlockPos, Pending>> it = entry.getValue().entrySet().iterator();
			while (it.hasNext() && budget > 0) {
				Map.Entry<BlockPos, Pending> due = it.next();
				// Requests not yet due are passed over without using budget and stay queued.
				if (due.getValue().due() > now) {
					continue;
				}
				// A request is removed before its check, so a check that returns early drops it
				// without retrying.
				it.remove();
				budget--;
				taken.add(Map.entry(due.getKey(), due.getValue()));
			}
			for (Map.Entry<BlockPos, Pending> due : taken) {
				check(level, due.getKey(), due.getValue());
			}
			// An empty level map is removed, so PENDING.isEmpty() short-circuits idle ticks.
			if (entry.getValue().isEmpty()) {
				levels.remove();
			}
		}
	}
	
	private static void check(ServerLevel level, BlockPos pos, Pending pending) {
		// An unloaded cell or one no longer a placeholder ends the request here.
		if (!level.isLoaded(pos)) {
			return;
		}
		BlockState state = level.getBlockState(pos);
		if (state.getBlock() != PortalPlaceholderBlock.instance) {
			return;
		}
		boolean plot = isPlot(pos);
		Vec3 worldCentre;
		if (plot) {
			// plot cells are only checked after a removal, at their world position
			worldCentre = pending.why() == Why.REMOVED
				? IPShipPortals.worldPositionOfPlotBlock(level, pos)
				: null;
			if (worldCentre == null) {
				return;
			}
		} else {
			worldCentre = Vec3.atCenterOf(pos);
		}
		// a cheap test of the requested cell before walking the sheet
		if (held(pos, plot, holders(level, new AABB(worldCentre, worldCentre).inflate(1.0)))) {
			return;
		}
		List<BlockPos> sheet = sheetOf(level, pos, state.getValue(PortalPlaceholderBlock.AXIS));
		if (sheet == null) {
			return;
		}
		// For plot cells, the plot-space bounds are useless for the search. A cube around the
		// world centre is used instead, grown by the sheet's largest extent plus 2: a 3 by 4 by 1
		// sheet grows it by 6 blocks.
		AABB box = boundsOf(sheet);
		AABB worldBox = plot
			? new AABB(worldCentre, worldCentre).inflate(Math.max(box.getXsize(), Math.max(box.getYsize(), box.getZsize())) + 2)
			: box.inflate(1);
		// portals in chunks whose entities are not loaded could not be found
		if (!entitiesLoaded(level, worldBox)) {
			return;
		}
		List<Portal> holders = holders(level, worldBox);
		List<BlockPos> lone = new ArrayList<>();
		// Each cell is tested on its own, so a sheet partly inside a live portal loses only its
		// uncovered cells.
		for (BlockPos cell : sheet) {
			if (!held(cell, plot, holders)) {
				lone.add(cell);
			}
		}
		if (lone.isEmpty()) {
			return;
		}
		// If a setBlock throws, cells already set to air stay cleared, and the rest of the sheet
		// is left for a later request.
		try {
			for (BlockPos cell : lone) {
				level.setBlock(cell, Blocks.AIR.defaultBlockState(), 3);
			}
		} catch (RuntimeException e) {
			LOGGER.warn(
				TAG + "could not clear portal blocks at {} in {}: {}",
				pos.toShortString(), level.dimension().location(), e.toString()
			);
			return;
		}
		LOGGER.info(
			TAG + "{} portal blocks no portal holds cleared at {} in {} ({}{})",
			lone.size(), pos.toShortString(), level.dimension().location(),
			pending.why().text,
			pending.removed() == null ? "" : ": " + pending.removed()
		);
	}
	
	/**
	 * The portals touching the box that are neither removed nor global.
	 */
	private static List<Portal> holders(ServerLevel level, AABB box) {
		// The same live, non-global filter is used for the cheap single-cell test and for the
		// search around the whole sheet.
		return IPPortalLookup.touching(level, box, p -> !p.isRemoved() && !p.getIsGlobal());
	}
	
	/**
	 * Whether a portal holds the cell: a breakable portal whose shape contains
	 * it, or, outside plot space, a portal whose bounding box grown by half a
	 * block contains its centre
	 */
	private static boolean held(BlockPos pos, boolean plot, List<Portal> portals) {
		Vec3 centre = Vec3.atCenterOf(pos);
		for (Portal portal : portals) {
			if (portal instanceof BreakablePortalEntity breakable
				&& breakable.blockPortalShape != null
				&& breakable.blockPortalShape.area.contains(pos)
			) {
				return true;
			}
			// A flat portal box at x = 5.5, grown by 0.5, spans 5.0 to 6.0 and contains the centre
			// 5.5 of cell x = 5.
			if (!plot && portal.getBoundingBox().inflate(0.5).contains(centre)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The connected placeholders of the same axis this placeholder sits in.
	 * null if the sheet reaches into unloaded chunks or is bigger than
	 * {@link #MAX_SHEET}.
	 */
	@Nullable
	private static List<BlockPos> sheetOf(ServerLevel level, BlockPos start, Direction.Axis axis) {
		// the four directions in the sheet's plane
		List<Direction> inPlane = new ArrayList<>(4);
		for (Direction d : Direction.values()) {
			if (d.getAxis() != axis) {
				inPlane.add(d);
			}
		}
		Set<BlockPos> seen = new HashSet<>();
		List<BlockPos> sheet = new ArrayList<>();
		ArrayDeque<BlockPos> queue = new ArrayDeque<>();
		seen.add(start);
		queue.add(start);
		while (!queue.isEmpty()) {
			BlockPos at = queue.poll();
			sheet.add(at);
			// The size is tested after adding a cell, so the walk gives up when cell MAX_SHEET + 1
			// is taken from the queue.
			if (sheet.size() > MAX_SHEET) {
				LOGGER.warn(
					TAG + "portal blocks at {} in {} form a sheet of over {} blocks: not checked",
					start.toShortString(), level.dimension().location(), MAX_SHEET
				);
				return null;
			}
			for (Direction d : inPlane) {
				BlockPos next = at.relative(d);
				if (!seen.add(next)) {
					continue;
				}
				// Only neighbours are load-checked; check already confirmed that the start cell is
				// loaded.
				if (!level.isLoaded(next)) {
					return null;
				}
				BlockState state = level.getBlockState(next);
				// only placeholders with the same axis belong to the sheet
				if (state.getBlock() == PortalPlaceholderBlock.instance && state.getValue(PortalPlaceholderBlock.AXIS) == axis) {
					queue.add(next);
				}
			}
		}
		return sheet;
	}
	
	/**
	 * The +1 on the maxima covers each whole block: cells (0,5,0) to (0,7,2) give a box from
	 * (0,5,0) to (1,8,3). The sheet always holds its start cell, so the list is never empty.
	 */
	private static AABB boundsOf(List<BlockPos> cells) {
		int x0 = Integer.MAX_VALUE;
		int y0 = Integer.MAX_VALUE;
		int z0 = Integer.MAX_VALUE;
		int x1 = Integer.MIN_VALUE;
		int y1 = Integer.MIN_VALUE;
		int z1 = Integer.MIN_VALUE;
		for (BlockPos c : cells) {
			x0 = Math.min(x0, c.getX());
			y0 = Math.min(y0, c.getY());
			z0 = Math.min(z0, c.getZ());
			x1 = Math.max(x1, c.getX());
			y1 = Math.max(y1, c.getY());
			z1 = Math.max(z1, c.getZ());
		}
		return new AABB(x0, y0, z0, x1 + 1, y1 + 1, z1 + 1);
	}
	
	private static boolean entitiesLoaded(ServerLevel level, AABB box) {
		// Floor before the shift keeps negative coordinates in the right chunk: -0.5 floors to -1,
		// which shifts to chunk -1. The max edge is included, so maxX = 16.0 also requires chunk
		// 1.
		int cx0 = ((int) Math.floor(box.minX)) >> 4;
		int cx1 = ((int) Math.floor(box.maxX)) >> 4;
		int cz0 = ((int) Math.floor(box.minZ)) >> 4;
		int cz1 = ((int) Math.floor(box.maxZ)) >> 4;
		for (int cx = cx0; cx <= cx1; cx++) {
			for (int cz = cz0; cz <= cz1; cz++) {
				if (!level.areEntitiesLoaded(ChunkPos.asLong(cx, cz))) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Whether the cell lies in Sable plot space.
	 */
	private static boolean isPlot(BlockPos pos) {
		// Only x and z are passed; the height never affects the plot-space test.
		return IPSableCompatHelper.isPlotSpacePosition(pos.getX(), pos.getZ());
	}
}
