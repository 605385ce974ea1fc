// Stand-in for Minecraft's SectionCompiler: builds a section's mesh on the client; here only where
// the section's block entities go: each is handed to handleBlockEntity, which lists it with the
// section's block entities to draw. No mesh is built.
package net.minecraft.client.renderer.chunk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.entity.BlockEntity;

public class SectionCompiler {
    public Results compile(Iterable<? extends BlockEntity> blockEntities) {
        Results results = new Results();
        for (BlockEntity blockEntity : blockEntities) {
            handleBlockEntity(results, blockEntity);
        }
        return results;
    }

    private <E extends BlockEntity> void handleBlockEntity(Results results, E blockEntity) {
        results.blockEntities.add(blockEntity);
    }

    /** What compiling a section gave. */
    public static final class Results {
        public final List<BlockEntity> globalBlockEntities = new ArrayList<>();
        public final List<BlockEntity> blockEntities = new ArrayList<>();
    }
}
