/*
 * Keeps sable's client plots in step with the chunks held in IP's client chunk map. A chunk loaded
 * in plot space is bound to the plot that covers it as a holder keyed by plot-local position, and
 * a dropped chunk is unbound. A holder that still points at an older chunk object for the same
 * position is replaced. The public methods filter by mod presence and coordinate range before
 * reaching Impl, so code referring to sable types only runs past that check. Each sub-level
 * container gets one observer on the first chunk load seen for it, which backfills chunks that
 * were already in the map before a client ship appeared.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.fml.loading.LoadingModList;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.chunk_loading.ImmPtlClientChunkMap;
import velretix.imm_ptl.core.compat.mixin_sable.IPLevelPlotAccessor;

/**
 * On the <em>client</em>, registers each plot chunk with its ship's plot as it arrives.
 *
 * <p>When the plot already holds a holder for a different chunk object, that stale holder is
 * removed from the plot's bookkeeping before the new one is added.</p>
 *
 * <p>Entry points are no-ops when sable isn't installed.</p>
 *
 * <p>All sable access goes through {@link IPSableClientPlotChunks.Impl}, which is only reached
 * once sable is known present.</p>
 */
public final class IPSableClientPlotChunks {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Computed once at class initialisation; every entry point tests it first, so Impl is only
     * reached when sable is installed.
     */
    private static final boolean SABLE = LoadingModList.get().getModFileById("sable") != null;
    /** containers already watched, so each gets exactly one observer. */
    private static final Set<SubLevelContainer> OBSERVED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Set after the first successful registration, so only that one is logged.
     */
    private static boolean loggedFirst = false;
    /**
     * Counts logged holder replacements; register stops logging after five.
     */
    private static int replacedLogs = 0;

    private IPSableClientPlotChunks() {}

    /** Chunk coordinates beyond 100000 on either axis are treated as sable plot space. */
    private static boolean isPlotSpace(int cx, int cz) {
        // The comparison is strict: chunk (100001, 0) is plot space, while (100000, 5) is not.
        return Math.abs(cx) > 100_000 || Math.abs(cz) > 100_000;
    }

    /**
     * Null means either sable is absent, the coordinates are outside plot space, or sable has no
     * chunk there.
     */
    @Nullable
    public static LevelChunk plotChunk(ClientLevel level, int cx, int cz) {
        return SABLE && isPlotSpace(cx, cz) ? Impl.plotChunk(level, cx, cz) : null;
    }

    /**
     * Only plot-space chunks reach Impl; all other loads are ignored here.
     */
    public static void onChunkLoaded(ClientLevel level, LevelChunk chunk) {
        ChunkPos pos = chunk.getPos();
        if (SABLE && isPlotSpace(pos.x, pos.z)) Impl.onChunkLoaded(level, chunk);
    }

    public static void onChunkDropped(ClientLevel level, ChunkPos pos) {
        if (SABLE && isPlotSpace(pos.x, pos.z)) Impl.onChunkDropped(level, pos);
    }

    private static final class Impl {

        /** Looks up a plot chunk through sable's sub-level container of the level. */
        static LevelChunk plotChunk(ClientLevel level, int cx, int cz) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            // The bounds check runs before getChunk, so out-of-range coordinates give null rather
            // than reaching the container's lookup.
            if (container == null || !container.inBounds(cx, cz)) {
                return null;
            }
            return container.getChunk(new ChunkPos(cx, cz));
        }

        static void onChunkLoaded(ClientLevel level, LevelChunk chunk) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null || !container.inBounds(chunk.getPos())) {
                return;
            }

            // The observer is attached before the plot lookup, so a chunk whose ship does not
            // exist yet still leaves a hook that backfills it once the ship is added.
            observe(container, level);

            LevelPlot plot = container.getPlot(chunk.getPos());
            if (plot == null) {
                return; // chunk belongs to no plot, i.e. not a ship
            }

            register(plot, chunk);
        }

        static void onChunkDropped(ClientLevel level, ChunkPos pos) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null || !container.inBounds(pos)) {
                return;
            }

            LevelPlot plot = container.getPlot(pos);
            if (plot == null) {
                return;
            }

            // Holders are keyed by plot-local coordinates, the same key register uses, so a chunk
            // registered there is found again here.
            PlotChunkHolder holder = plot.getChunkHolder(plot.toLocal(pos));
            if (holder != null) {
                remove(plot, plot.toLocal(pos), holder);
            }
        }

        /**
         * Adds a holder for the chunk to the plot, keyed by plot-local coordinates. If the plot
         * already holds a holder for this chunk object there is nothing to do; a holder for a
         * different object is removed first.
         */
        private static void register(LevelPlot plot, LevelChunk chunk) {
            ChunkPos pos = chunk.getPos();
            ChunkPos local = plot.toLocal(pos);
            // Re-delivering the same chunk object returns early, which makes repeated loads and
            // the backfill pass harmless.
            PlotChunkHolder existing = plot.getChunkHolder(local);
            if (existing != null) {
                if (existing.getChunk() == chunk) {
                    return; // same chunk delivered again
                }
                // the plot holds a holder for another chunk object; drop it, then bind the delivered one
                if (IPSableClientPlotChunks.replacedLogs < 5) {
                    // only the first few replacements are logged
                    IPSableClientPlotChunks.replacedLogs++;
                    LOGGER.info("[IPSablePlotChunks] replacing the holder of plot chunk {} of ship {} (IP's map has a new chunk object for it)",
                        pos, plot.getSubLevel().getUniqueId());
                }
                remove(plot, local, existing);
            }
            // The holder is built with the world position, while the plot stores it under the
            // local one.
            PlotChunkHolder holder = PlotChunkHolder.create(chunk.getLevel(), pos, plot.getLightEngine(), chunk);
            plot.addChunkHolder(local, holder, false);
            if (!IPSableClientPlotChunks.loggedFirst) {
                IPSableClientPlotChunks.loggedFirst = true;
                LOGGER.info("[IPSablePlotChunks] registering client plot chunks with their ships (first: chunk {} of ship {} in {})",
                    pos, plot.getSubLevel().getUniqueId(), chunk.getLevel().dimension().location());
            }
        }

        /** Removes a holder from the plot's loaded list, its holder array and its block entity actors. */
        private static void remove(LevelPlot plot, ChunkPos local, PlotChunkHolder holder) {
            // The accessor exposes the plot's internal holder list, holder array and block entity
            // actor map, which this method edits directly.
            IPLevelPlotAccessor access = (IPLevelPlotAccessor) plot;
            access.ip_getLoadedChunkList().remove(holder);

            PlotChunkHolder[] holders = access.ip_getChunkHolders();
            // The array is taken to be square, indexed row by row along z. Example: 256 holders
            // give side 16, so local (3, 2) maps to index 2 * 16 + 3 = 35.
            int side = (int) Math.round(Math.sqrt(holders.length));
            int dataIndex = local.z * side + local.x;
            // The slot is cleared only if it still holds this exact holder, so a newer holder
            // stored there is left alone.
            if (dataIndex >= 0 && dataIndex < holders.length && holders[dataIndex] == holder) {
                holders[dataIndex] = null;
            }

            // drop the block entity actors that lie in the removed chunk
            ChunkPos pos = holder.getPos();
            // Shifting right by 4 turns a block coordinate into its chunk coordinate, flooring
            // negatives (-1 >> 4 is -1). The world position from the holder is used, so actors are
            // matched in world space.
            access.ip_getBlockEntityActors().keySet().removeIf(blockPos ->
                (blockPos.getX() >> 4) == pos.x && (blockPos.getZ() >> 4) == pos.z
            );
        }

        /**
         * A ship's plot chunks can already be in IP's map before the ClientSubLevel exists.
         * The observer hands them to the ship once it is added.
         */
        private static void observe(SubLevelContainer container, ClientLevel level) {
            // add returns false when the container is already present, so a container never gets a
            // second observer.
            if (!OBSERVED.add(container)) {
                return;
            }
            container.addObserver(new SubLevelObserver() {
                @Override
                public void onSubLevelAdded(SubLevel subLevel) {
                    // Only client ships trigger a backfill; other sub-level kinds are ignored.
                    if (subLevel instanceof ClientSubLevel ship) {
                        backfill(level, ship);
                    }
                }
            });
        }

        private static void backfill(ClientLevel level, ClientSubLevel ship) {
            // Without IP's chunk map there is nothing to scan, so no backfill happens.
            if (!(level.getChunkSource() instanceof ImmPtlClientChunkMap chunkMap)) {
                return;
            }

            ClientLevelPlot plot = ship.getPlot();
            if (plot == null) {
                return; // no plot yet
            }

            // Both bounds are inclusive in the loops below. Example: min (100000, 100000) and max
            // (100003, 100001) probe 4 × 2 = 8 positions.
            ChunkPos min = ((LevelPlot) (Object) plot).getChunkMin();
            ChunkPos max = ((LevelPlot) (Object) plot).getChunkMax();

            // collect the loaded chunks first, register them afterwards
            List<LevelChunk> found = chunkMap.readChunkMap(map -> {
                List<LevelChunk> chunks = new ArrayList<>();
                for (int x = min.x; x <= max.x; x++) {
                    for (int z = min.z; z <= max.z; z++) {
                        LevelChunk loaded = map.get(ChunkPos.asLong(x, z));
                        if (loaded != null) {
                            chunks.add(loaded);
                        }
                    }
                }
                return chunks;
            });

            // register runs after readChunkMap has returned, outside the map read. Chunks already
            // bound through onChunkLoaded are skipped by its identity check.
            for (LevelChunk chunk : found) {
                register((LevelPlot) (Object) plot, chunk);
            }

            if (!found.isEmpty()) {
                LOGGER.info("[IPSablePlotChunks] ship {} in {} picked up {} plot chunks that arrived before it",
                    ship.getUniqueId(), level.dimension().location(), found.size());
            }
        }
    }
}
