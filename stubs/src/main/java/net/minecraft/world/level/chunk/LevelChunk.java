// Stand-in for Minecraft's LevelChunk: a loaded chunk of a level; its sections are read from the
// level's blocks when asked for.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk implements BlockGetter {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() {
        return level;
    }

    public ChunkPos getPos() {
        return pos;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Asks the level, even for positions outside this chunk, whereas Minecraft reads the
        // chunk's own sections.
        return level.getBlockState(pos);
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    public int getSectionsCount() {
        return level.getHeight() >> 4;
    }

    public int getSectionYFromSectionIndex(int index) {
        return level.getMinSection() + index;
    }

    public LevelChunkSection[] getSections() {
        // Built fresh from the level on each call, so edits to it never reach the level, whereas
        // Minecraft returns the chunk's stored sections.
        LevelChunkSection[] sections = new LevelChunkSection[getSectionsCount()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection();
        }
        level.blocksIn(pos).forEach((at, state) -> {
            int index = (at.getY() >> 4) - level.getMinSection();
            if (index >= 0 && index < sections.length) {
                sections[index].setBlockState(at.getX() & 15, at.getY() & 15, at.getZ() & 15, state);
            }
        });
        return sections;
    }

    public int getSectionIndex(int y) {
        return (y >> 4) - level.getMinSection();
    }

    public LevelChunkSection getSection(int index) {
        return getSections()[index];
    }

    /** The level's block entities in this chunk, by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> found = new LinkedHashMap<>();
        for (BlockEntity blockEntity : level.blockEntities()) {
            BlockPos at = blockEntity.getBlockPos();
            if (at.getX() >> 4 == pos.x && at.getZ() >> 4 == pos.z) {
                found.put(at, blockEntity);
            }
        }
        return found;
    }
}
