/*
 * Checks after a ship is loaded that every non-air block in its saved plot NBT is present in the
 * loaded plot, and returns false with the lost sections logged so the caller can undo the move.
 * Separately, audit asks IPMixinReport for other mods' mixins into Sable's plot load and
 * serializer methods and logs each one. A hook listed in KNOWN whose mod runs the version it was
 * checked against is logged at info; every other hook is logged as a warning. Both parts only read
 * state and write to the log.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.IPMixinReport;

/**
 * Checks that a loaded ship has all the blocks it was saved with, and reports other mods'
 * mixins into Sable's ship loading.
 */
public final class IPShipLoadGuard {
	private static final Logger LOGGER = LogUtils.getLogger();
	
	// Reads the saved block states of a plot section.
	private static final Codec<PalettedContainer<BlockState>> BLOCK_STATE_CODEC =
		PalettedContainer.codecRW(
			Block.BLOCK_STATE_REGISTRY, BlockState.CODEC,
			PalettedContainer.Strategy.SECTION_STATES, Blocks.AIR.defaultBlockState()
		);
	
	/**
	 * The methods of Sable's ship loading that other mods' mixins are checked against.
	 */
	private static final List<Map.Entry<Class<?>, Set<String>>> LOAD_PATH = List.of(
		Map.entry(ServerLevelPlot.class, Set.of("load")),
		Map.entry(SubLevelSerializer.class, Set.of("fromData", "fullyLoad"))
	);
	
	/**
	 * Hooks that have been checked against a particular version. A hook not on this list
	 * is reported with a warning.
	 */
	private record Known(String modId, String checkedVersion, String note) {}
	
	/**
	 * Keyed by the mixin's fully qualified class name; a match is logged at info only when the
	 * owning mod's version equals checkedVersion.
	 */
	private static final Map<String, Known> KNOWN = Map.of(
		"dev.egg.dimensionalsable.mixin.ServerLevelPlotMixin",
		new Known("dimensional_sable", "1.1.0",
			"re-keys sections by min_section_y; set for the destination before loading")
	);
	
	private IPShipLoadGuard() {
	}
	
	/**
	 * Compares the saved plot's blocks with the loaded ship's.
	 *
	 * <p>Returns false when any non-air block of the saved ship is missing.
	 */
	static boolean landedWhole(ServerSubLevel loaded, CompoundTag plotTag) {
		ServerLevelPlot plot = loaded.getPlot();
		CompoundTag chunks = plotTag.getCompound("chunks");
		int saved = 0;
		int missing = 0;
		Set<String> lostSections = new TreeSet<>();
		// Chunk keys are packed ChunkPos longs written in decimal; a key that does not parse is
		// skipped and its blocks are not counted.
		for (String chunkKey : chunks.getAllKeys()) {
			final long chunkPos;
			try {
				chunkPos = Long.parseLong(chunkKey);
			} catch (NumberFormatException e) {
				continue;
			}
			// A null chunk leaves every section of it null below, so every saved block in that
			// chunk counts as missing.
			LevelChunk chunk = ((LevelPlot) plot).getChunk(new ChunkPos(
				ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos)));
			CompoundTag sections = chunks.getCompound(chunkKey).getCompound("sections");
			for (String sectionKey : sections.getAllKeys()) {
				final int index;
				try {
					// Section keys are indices into the chunk's section array; an index outside 0
					// to getSectionsCount()-1 gives a null section, so all its saved blocks count
					// as lost.
					index = Integer.parseInt(sectionKey);
				} catch (NumberFormatException e) {
					continue;
				}
				Optional<PalettedContainer<BlockState>> states = BLOCK_STATE_CODEC
					.parse(NbtOps.INSTANCE, sections.getCompound(sectionKey)
						.getCompound("block_states"))
					// Parse errors are ignored; a partial result is still checked.
					.resultOrPartial(error -> {
					});
				// With no result at all, even a partial one, the section is skipped and its blocks
				// count neither as saved nor as missing.
				if (states.isEmpty()) {
					continue;
				}
				LevelChunkSection section = chunk != null && index >= 0
					&& index < chunk.getSectionsCount() ? chunk.getSection(index) : null;
				int lostHere = 0;
				// Cells are compared in section-local coordinates 0 to 15. Only saved non-air
				// cells count, and a loaded cell holding any non-air block, even a different one,
				// counts as present.
				for (int y = 0; y < 16; y += 1) {
					for (int z = 0; z < 16; z += 1) {
						for (int x = 0; x < 16; x += 1) {
							if (states.get().get(x, y, z).isAir()) {
								continue;
							}
							saved += 1;
							if (section == null
								|| section.getBlockState(x, y, z).isAir()) {
								lostHere += 1;
							}
						}
					}
				}
				if (lostHere > 0) {
					missing += lostHere;
					// Entries look like "chunkKey/sectionKey"; the TreeSet keeps them sorted and
					// without duplicates for the log line.
					lostSections.add(chunkKey + "/" + sectionKey);
				}
			}
		}
		// A plot with no parsable sections, or with only air, passes.
		if (missing == 0) {
			return true;
		}
		LOGGER.error(
			"[IPShipPortal] ship {} loaded in {} without {} of its {} blocks (sections {}): " +
				"another mod changes how Sable loads ships (see '[IPShipPortal] ... " +
				"Sable's ship loading' at server start); the move is undone",
			loaded.getUniqueId(), loaded.getLevel().dimension().location(),
			missing, saved, lostSections
		);
		return false;
	}
	
	/**
	 * Any failure, including one from IPMixinReport, is logged as a warning and not rethrown.
	 */
	public static void audit() {
		try {
			List<String> checked = new ArrayList<>();
			int hooks = 0;
			for (var target : LOAD_PATH) {
				Map<String, Set<String>> mixins = IPMixinReport.otherModsMixins(
					target.getKey(), target.getValue());
				for (var mixin : mixins.entrySet()) {
					// Mixins that hook none of the listed methods are neither reported nor counted
					// as hooks.
					if (mixin.getValue().isEmpty()) {
						continue;
					}
					hooks += 1;
					report(mixin.getKey(), target.getKey().getSimpleName()
						+ "." + String.join("/", mixin.getValue()));
				}
				// The count per target includes mixins that hook none of the listed methods, so it
				// can exceed the number of hooks reported.
				checked.add(target.getKey().getSimpleName() + " " + mixins.size());
			}
			LOGGER.info("[IPShipPortal] other mods' mixins checked for Sable's ship " +
				"loading ({}): {} hook it", String.join(", ", checked), hooks);
		} catch (Throwable e) {
			LOGGER.warn("[IPShipPortal] could not list other mods' hooks into Sable's " +
				"ship loading", e);
		}
	}
	
	private static void report(String mixin, String where) {
		Known known = KNOWN.get(mixin);
		if (known == null) {
			LOGGER.warn("[IPShipPortal] {} changes Sable's ship loading at {}, which ship " +
					"crossings were not checked against: every crossing checks the " +
					"ship's blocks after loading and is undone if any are missing",
				mixin, where);
			return;
		}
		// "?" when the mod is not loaded; it never equals a checked version, so that case takes
		// the warning branch.
		String version = ModList.get().getModContainerById(known.modId())
			.map(container -> container.getModInfo().getVersion().toString())
			.orElse("?");
		if (version.equals(known.checkedVersion())) {
			LOGGER.info("[IPShipPortal] {} {} hooks Sable's ship loading at {}: handled ({})",
				known.modId(), version, where, known.note());
		} else {
			LOGGER.warn("[IPShipPortal] {} {} hooks Sable's ship loading at {}; checked " +
					"against {} only ({}): crossings check the ship's blocks after " +
					"loading and are undone if any are missing",
				known.modId(), version, where, known.checkedVersion(), known.note());
		}
	}
}
