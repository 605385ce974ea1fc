/*
 * Rebuilds the heat map of every ship (sub-level) in a server level, starting from one of that
 * ship's portal placeholder blocks. For each ship it scans the plot bounding box for non-air
 * blocks and picks a portal block by index. It then passes that block first, followed by the
 * remaining blocks, to `rebuildHeatmapFrom`, which it reaches through reflection. It returns one
 * status line per rerooted ship or per failure, and logs only the successes.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

/**
 * Heat-map reroot debug helper.
 *
 * <p>Reflects into Sable's {@code rebuildHeatmapFrom} to rebuild a ship's heat map starting
 * from one of its portal blocks.
 */
final class IPHeatMapDebug {
    private static final Logger LOGGER = LogUtils.getLogger();

    private IPHeatMapDebug() {
    }

    /** Root every ship at its {@code index}-th portal block (floor-mod by portal count). */
    static List<String> reroot(ServerLevel level, int index) {
        // The list stays empty when the level has no sub-level container, so callers get no lines
        // rather than an error.
        List<String> lines = new ArrayList<>();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return lines;
        }
        for (ServerSubLevel ship : container.getAllSubLevels()) {
            List<BlockPos> blocks = blocks(ship);
            // Sorting by the packed long gives a fixed order that does not depend on scan order,
            // so the same index picks the same portal on every call.
            List<BlockPos> portals = blocks.stream()
                .filter(pos -> level.getBlockState(pos).getBlock() instanceof PortalPlaceholderBlock)
                .sorted(Comparator.comparingLong(BlockPos::asLong))
                .toList();
            if (portals.isEmpty()) {
                continue;
            }
            // `floorMod` wraps any index into range. With 3 portals, index -1 gives 2 (the last
            // portal) and index 4 gives 1. The message below adds 1, so it reports positions
            // counting from 1, as in "3 of 3".
            BlockPos root = portals.get(Math.floorMod(index, portals.size()));
            List<BlockPos> order = new ArrayList<>(blocks.size());
            order.add(root);
            // The root goes first and every other block follows in x, then y, then z scan order.
            // The root appears exactly once.
            blocks.stream().filter(pos -> !pos.equals(root)).forEach(order::add);
            try {
                // The method is looked up again for each ship. A failure adds a line and moves on
                // to the next ship without logging.
                Method rebuild =
                    SubLevelHeatMapManager.class.getDeclaredMethod("rebuildHeatmapFrom", List.class);
                rebuild.setAccessible(true);
                rebuild.invoke(ship.getHeatMapManager(), order);
            }
            catch (ReflectiveOperationException e) {
                lines.add("[IPHeat] reroot failed: " + e);
                continue;
            }
            String line = "[IPHeat] ship " + ship.getUniqueId() + " rerooted at portal block "
                + root.toShortString() + " (" + (Math.floorMod(index, portals.size()) + 1) + " of "
                + portals.size() + "), " + blocks.size() + " blocks";
            LOGGER.info(line);
            lines.add(line);
        }
        return lines;
    }

    /**
     * Every position in the inclusive box is visited, so the cost grows with box volume. A 10×4×10
     * box takes 400 block-state reads.
     */
    private static List<BlockPos> blocks(ServerSubLevel ship) {
        ServerLevel level = ship.getLevel();
        BoundingBox3ic box = ship.getPlot().getBoundingBox();
        List<BlockPos> blocks = new ArrayList<>();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!level.getBlockState(pos).isAir()) {
                        blocks.add(pos);
                    }
                }
            }
        }
        return blocks;
    }
}
