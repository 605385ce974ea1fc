/*
 * Ropes between ships for ship moves. The tree names no class of a rope mod, so the ropes a ship
 * can have are none: its rope group is the ship alone, nothing is broken, mapped or shifted, and a
 * rope cannot be tied.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

public final class IPShipRopeCompat {
    private IPShipRopeCompat() {
    }

    public static void breakAttachedRopes(ServerLevel level, ServerSubLevel ship, Set<UUID> travelling) {
    }

    public static void mapSavedStrands(CompoundTag plotTag, Pose3dc oldPose, Pose3dc newPose, ServerLevel dest) {
    }

    public static void shiftSavedAnchors(CompoundTag plotTag, UUID shipId, BlockPos shift, ServerLevel dest) {
    }

    public static void shiftLoadedAnchors(ServerLevel dest, Map<UUID, BlockPos> shifts) {
    }

    /** The ships roped to the ship, itself included. */
    public static Set<UUID> ropeGroup(ServerLevel level, ServerSubLevel ship) {
        return Set.of(ship.getUniqueId());
    }

    /** Null when a rope was tied, else why not. */
    @Nullable
    public static String tie(ServerLevel level, BlockPos from, BlockPos to) {
        return "no rope mod is loaded";
    }
}
