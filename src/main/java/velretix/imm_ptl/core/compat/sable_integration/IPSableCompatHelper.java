/*
 * Cheap coordinate tests for Sable's plot space, the far-out region where ships keep their blocks.
 * A chunk lies in plot space when either chunk coordinate is beyond 100000 (strictly), the same
 * rule IPSableClientPlotChunks applies; a position lies there when its chunk does. No look-up is
 * made, so the tests are safe without Sable and on any thread.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public final class IPSableCompatHelper {
    /** The largest chunk coordinate, on either axis and either sign, still outside plot space. */
    private static final int PLOT_SPACE_CHUNK = 100_000;

    private IPSableCompatHelper() {
    }

    /**
     * Whether the block position x, z lies in plot space. The height never matters.
     */
    public static boolean isPlotSpacePosition(double x, double z) {
        // Dividing by 16 is exact in doubles, so the floor is the chunk coordinate: x = 1600016
        // is in chunk 100001 and counts, x = 1600015.9 is in chunk 100000 and does not.
        return isPlotSpaceChunkCoordinate(Math.floor(x / 16.0)) || isPlotSpaceChunkCoordinate(Math.floor(z / 16.0));
    }

    /**
     * Whether the chunk lies in plot space.
     */
    public static boolean isPlotSpaceChunk(ChunkPos pos) {
        return isPlotSpaceChunkCoordinate(pos.x) || isPlotSpaceChunkCoordinate(pos.z);
    }

    /**
     * Whether the player rides a vehicle that sits in plot space, that is, on a ship.
     */
    public static boolean isRidingOnShip(ServerPlayer player) {
        Entity vehicle = player.getVehicle();
        return vehicle != null && isPlotSpacePosition(vehicle.getX(), vehicle.getZ());
    }

    private static boolean isPlotSpaceChunkCoordinate(double chunk) {
        return chunk > PLOT_SPACE_CHUNK || chunk < -PLOT_SPACE_CHUNK;
    }
}
