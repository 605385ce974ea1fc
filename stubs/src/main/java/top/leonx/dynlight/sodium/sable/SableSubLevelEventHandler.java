// Stand-in for Create Dynamic Lights' ship handler: scanning a chunk section of a ship for blocks
// that give light, which become dynamic light sources moving with the ship.
package top.leonx.dynlight.sodium.sable;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class SableSubLevelEventHandler {
    private SableSubLevelEventHandler() {
    }

    /** The light sources of the section at the given section origin: block position to emission. */
    public static Map<BlockPos, Integer> scanChunk(BlockPos origin, LevelChunkSection section) {
        Map<BlockPos, Integer> sources = new LinkedHashMap<>();
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockState state = section.getBlockState(x, y, z);
                    int emission = state.getLightEmission();
                    if (emission > 0) {
                        sources.put(origin.offset(x, y, z), emission);
                    }
                }
            }
        }
        return sources;
    }
}
