// Stand-in for Offroad's MultiMiningClientHandler: the cracks multi-mining shows in each client
// level, set from the syncs received; a tick of a level ages its cracks and drops those no sync
// renewed for a second.
package dev.ryanhcode.offroad.handlers.client;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import dev.ryanhcode.offroad.network.borehead_bearing.ClientboundMultiMiningSync;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class MultiMiningClientHandler {
    private static final int KEEP_TICKS = 20;
    /** Per level, per block: {crack stage, ticks since the last sync}. */
    private static final Map<Level, Map<BlockPos, int[]>> CRACKS = new WeakHashMap<>();

    private MultiMiningClientHandler() {
    }

    public static void handle(ClientboundMultiMiningSync sync, Level level) {
        Map<BlockPos, int[]> cracks = CRACKS.computeIfAbsent(level, l -> new HashMap<>());
        sync.inData.forEach((pos, stage) -> cracks.put(pos, new int[] {stage, 0}));
    }

    public static void tick(ClientLevel level) {
        Map<BlockPos, int[]> cracks = CRACKS.get(level);
        if (cracks != null) {
            cracks.values().removeIf(crack -> ++crack[1] > KEEP_TICKS);
        }
    }

    /** The crack stage shown at the block, -1 for none. */
    public static int stageAt(Level level, BlockPos pos) {
        int[] crack = CRACKS.getOrDefault(level, Map.of()).get(pos);
        return crack == null ? -1 : crack[0];
    }
}
