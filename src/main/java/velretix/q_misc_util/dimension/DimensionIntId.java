/*
 * The int ids that name dimensions in packets, given in the order the dimensions are first named.
 * The table is the server's; the local game's client reads the same one.
 */
package velretix.q_misc_util.dimension;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class DimensionIntId {
    private static final List<ResourceKey<Level>> DIMENSIONS = new ArrayList<>();

    private DimensionIntId() {
    }

    public static synchronized int toId(ResourceKey<Level> dimension) {
        int id = DIMENSIONS.indexOf(dimension);
        if (id < 0) {
            DIMENSIONS.add(dimension);
            id = DIMENSIONS.size() - 1;
        }
        return id;
    }

    public static synchronized ResourceKey<Level> fromId(int id) {
        return DIMENSIONS.get(id);
    }

    /**
     * The client's side of the table: the local game's client reads the server's table, so it has
     * nothing of its own to set up.
     */
    public static void initClient() {
    }
}
