/*
 * Finds the Create contraption entities that Sable places on a server sub-level, and derives their
 * block positions and a combined bounding box from them. Both public methods go through on(),
 * which keeps one search result per sub-level for the current game tick, so repeated calls within
 * a tick share one entity query. The cache is a plain static map shared by all callers.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The contraptions on a sub-level.
 */
public final class IPCreateShipContraptions {
    
    /**
     * What was found on a sub-level, for the game tick it was found on.
     */
    private record Found(ServerSubLevel ship, long tick, List<AbstractContraptionEntity> entities) {}
    
    /**
     * Keyed by sub-level unique id. An entry is reused only for the same sub-level object on the
     * same game tick, so a later tick, or a different object under the same id, triggers a fresh
     * search.
     */
    private static final Map<UUID, Found> FOUND = new HashMap<>();
    
    private IPCreateShipContraptions() {}
    
    private static List<AbstractContraptionEntity> on(ServerSubLevel ship) {
        // reuse what was found for the same sub-level instance on this tick
        long tick = ship.getLevel().getGameTime();
        var founded = FOUND.get(ship.getUniqueId());
        if (founded != null && founded.ship() == ship && founded.tick() == tick) {
            return founded.entities();
        }
        // the plot's block bounds, with a block to spare
        BoundingBox3ic bounds = ship.getPlot().getBoundingBox();
        // Adding 1 turns the inclusive block maxima into exclusive box edges; e.g. blocks 0..15
        // span 0 to 16, and inflate(1) widens that to -1 to 17.
        var area = new AABB(
            bounds.minX(), bounds.minY(), bounds.minZ(),
            bounds.maxX() + 1, bounds.maxY() + 1, bounds.maxZ() + 1
        ).inflate(1);
        var entities = ship.getLevel().getEntitiesOfClass(
            AbstractContraptionEntity.class, area,
            // only the contraptions sable places on this sub-level
            e -> !e.isRemoved() && e.getContraption() != null
                && Sable.HELPER.getContaining(e) == ship
        );
        // keeps the cache from growing without bound
        if (FOUND.size() > 256) {
            // Dropping every entry is enough, because an entry from an earlier tick would never be
            // reused anyway.
            FOUND.clear();
        }
        // The list stored here is the same object that is returned, so a caller's changes to it
        // would show up in later calls on the same tick.
        FOUND.put(ship.getUniqueId(), new Found(ship, tick, entities));
        return entities;
    }
    
    /**
     * Adds the positions of the live contraptions' blocks.
     *
     * @return whether any are added
     */
    public static boolean addBlocks(ServerSubLevel ship, List<BlockPos> out) {
        var added = false;
        for (var entity : on(ship)) {
            Contraption contraption = entity.getContraption();
            for (var local : contraption.getBlocks().keySet()) {
                // Each local block's centre is turned into a global vector at partial tick 1 and
                // floored to the block containing it.
                out.add(BlockPos.containing(entity.toGlobalVector(Vec3.atCenterOf(local), 1)));
                // added is set per block, so a contraption with an empty block map adds nothing
                // and leaves the result false.
                added = true;
            }
        }
        return added;
    }
    
    /**
     * The box spanning the live contraptions' bounding boxes, or null when there are none.
     */
    @Nullable
    public static AABB extent(ServerSubLevel ship) {
        AABB result = null;
        for (var entity : on(ship)) {
            var box = entity.getBoundingBox();
            // minmax grows the running box to enclose each entity's box; with no entities the loop
            // never runs and null is returned.
            result = result == null ? box : result.minmax(box);
        }
        return result;
    }
}
