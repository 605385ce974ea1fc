// Stand-in for Shield Generators' ShieldRegistry: the shields of each dimension by generator
// position, each updated by its generator with its box, ray box, panels, triangles, the pose of the
// ship it stands on, the game time and its strength.
package com.anton.shieldgenerators;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class ShieldRegistry {
    public static final Map<ResourceKey<Level>, Map<BlockPos, Shield>> SHIELDS = new HashMap<>();

    private ShieldRegistry() {
    }

    /** A shield as its generator last set it. */
    public record Shield(AABB bounds, AABB rayBounds, List<?> panels, List<?> triangles, Pose3dc pose, long tick, double strength) {
    }

    public static void update(ServerLevel level, BlockPos pos, AABB bounds, AABB rayBounds, List<?> panels,
                              List<?> triangles, Pose3dc pose, long tick, double strength) {
        SHIELDS.computeIfAbsent(level.dimension(), dimension -> new HashMap<>())
            .put(pos.immutable(), new Shield(bounds, rayBounds, panels, triangles, pose, tick, strength));
    }
}
