// Stand-in for Simulated's EndSeaPhysicsData: which levels have an End sea, and its physics. In the
// game a data pack gives them; here each dimension's sea is set with put.
package dev.simulated_team.simulated.content.end_sea;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class EndSeaPhysicsData {
    private static final Map<ResourceKey<Level>, EndSeaPhysics> SEAS = new ConcurrentHashMap<>();

    private EndSeaPhysicsData() {
    }

    public static void put(ResourceKey<Level> dimension, @Nullable EndSeaPhysics sea) {
        if (sea == null) {
            SEAS.remove(dimension);
        } else {
            SEAS.put(dimension, sea);
        }
    }

    /** The level's sea, or null when it has none. */
    @Nullable
    public static EndSeaPhysics of(Level level) {
        return SEAS.get(level.dimension());
    }
}
