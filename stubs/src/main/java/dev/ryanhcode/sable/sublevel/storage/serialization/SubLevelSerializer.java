// Stand-in for Sable's SubLevelSerializer: a ship to its record and back. The record holds the
// ship's id, its pose, its world bounds and its plot: the grid slot (plot_x, plot_z, from the
// container's origin), the lowest section's y, and per plot chunk (keyed by its chunk position
// from the first chunk of its grid slot) the block states of each section (keyed by index from that lowest section, as a
// paletted container) and the block entities with their block coordinates. Loading writes the blocks into the slot's chunks
// and adds the ship to the level's container.
package dev.ryanhcode.sable.sublevel.storage.serialization;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.util.SableNBTUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.jetbrains.annotations.Nullable;

public final class SubLevelSerializer {
    private static final Codec<PalettedContainer<BlockState>> STATES = PalettedContainer.codecRW(
        Block.BLOCK_STATE_REGISTRY, BlockState.CODEC, PalettedContainer.Strategy.SECTION_STATES, Blocks.AIR.defaultBlockState());

    private SubLevelSerializer() {
    }

    /** The ship's record; the entities given are not saved by the stand-in. */
    public static SubLevelData toData(ServerSubLevel ship, List<?> entities) {
        ServerLevel level = ship.getLevel();
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        ChunkPos plotPos = ship.getPlot().plotPos;
        int side = 1 << container.getLogPlotSize();
        CompoundTag plot = new CompoundTag();
        plot.putInt("plot_x", plotPos.x - container.getOrigin().x());
        plot.putInt("plot_z", plotPos.z - container.getOrigin().y());
        plot.putInt("min_section_y", level.getMinSection());
        CompoundTag chunks = new CompoundTag();
        for (PlotChunkHolder holder : ship.getPlot().getLoadedChunks()) {
            ChunkPos chunk = holder.getChunk().getPos();
            Map<Integer, Map<Integer, BlockState>> bySection = new TreeMap<>();
            ListTag blockEntities = new ListTag();
            for (Map.Entry<BlockPos, BlockState> block : level.blocksIn(chunk).entrySet()) {
                BlockPos pos = block.getKey();
                bySection.computeIfAbsent((pos.getY() >> 4) - level.getMinSection(), i -> new HashMap<>())
                    .put(PalettedContainer.index(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15), block.getValue());
                BlockEntity blockEntity = level.getBlockEntity(pos);
                if (blockEntity != null) {
                    CompoundTag saved = blockEntity.saveWithoutMetadata(level.registryAccess());
                    saved.putInt("x", pos.getX());
                    saved.putInt("y", pos.getY());
                    saved.putInt("z", pos.getZ());
                    blockEntities.add(saved);
                }
            }
            CompoundTag sections = new CompoundTag();
            bySection.forEach((index, states) -> {
                CompoundTag section = new CompoundTag();
                section.put("block_states", STATES.encodeStart(NbtOps.INSTANCE, PalettedContainer.of(Blocks.AIR.defaultBlockState(), states)).result().orElseThrow());
                sections.put(String.valueOf(index), section);
            });
            CompoundTag chunkTag = new CompoundTag();
            chunkTag.put("sections", sections);
            chunkTag.put("block_entities", blockEntities);
            chunkTag.put("block_ticks", new ListTag());
            chunkTag.put("fluid_ticks", new ListTag());
            chunks.put(String.valueOf(ChunkPos.asLong(chunk.x - plotPos.x * side, chunk.z - plotPos.z * side)), chunkTag);
        }
        plot.put("chunks", chunks);
        CompoundTag full = new CompoundTag();
        full.putUUID("uuid", ship.getUniqueId());
        full.put("plot", plot);
        full.put("pose", SableNBTUtils.writePose3d(ship.logicalPose()));
        var box = ship.boundingBox();
        full.put("world_bounds", SableNBTUtils.writeBoundingBox(new BoundingBox3d(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())));
        return new SubLevelData(ship.getUniqueId(), full);
    }

    /** The record read back, or null when it lacks its id, plot or pose. */
    @Nullable
    public static SubLevelData fromData(CompoundTag tag) {
        if (!tag.hasUUID("uuid") || !tag.contains("plot", Tag.TAG_COMPOUND) || !tag.contains("pose", Tag.TAG_COMPOUND)) {
            return null;
        }
        return new SubLevelData(tag.getUUID("uuid"), tag);
    }

    /** Writes the ship's blocks into its slot's chunks and adds it to the level; null without a container. */
    @Nullable
    public static ServerSubLevel fullyLoad(ServerLevel level, SubLevelData data) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        CompoundTag plot = data.fullTag().getCompound("plot");
        int side = 1 << container.getLogPlotSize();
        ChunkPos plotMin = new ChunkPos((plot.getInt("plot_x") + container.getOrigin().x()) * side,
            (plot.getInt("plot_z") + container.getOrigin().y()) * side);
        int chunkSide = side;
        int minSection = plot.getInt("min_section_y");
        int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] max = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        CompoundTag chunks = plot.getCompound("chunks");
        for (String key : chunks.getAllKeys()) {
            long local = Long.parseLong(key);
            int chunkX = plotMin.x + ChunkPos.getX(local);
            int chunkZ = plotMin.z + ChunkPos.getZ(local);
            chunkSide = Math.max(chunkSide, Math.max(ChunkPos.getX(local), ChunkPos.getZ(local)) + 1);
            CompoundTag chunk = chunks.getCompound(key);
            CompoundTag sections = chunk.getCompound("sections");
            for (String index : sections.getAllKeys()) {
                int baseY = (minSection + Integer.parseInt(index)) << 4;
                PalettedContainer<BlockState> states = STATES.parse(NbtOps.INSTANCE, sections.getCompound(index).getCompound("block_states")).result().orElse(null);
                for (int i = 0; states != null && i < 4096; i++) {
                    BlockState state = states.get(i & 15, i >> 8, i >> 4 & 15);
                    if (state.isAir()) {
                        continue;
                    }
                    BlockPos pos = new BlockPos((chunkX << 4) + (i & 15), baseY + (i >> 8), (chunkZ << 4) + (i >> 4 & 15));
                    level.setBlock(pos, state, 2);
                    int[] at = {pos.getX(), pos.getY(), pos.getZ()};
                    for (int axis = 0; axis < 3; axis++) {
                        min[axis] = Math.min(min[axis], at[axis]);
                        max[axis] = Math.max(max[axis], at[axis] + 1);
                    }
                }
            }
            ListTag blockEntities = chunk.getList("block_entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < blockEntities.size(); i++) {
                CompoundTag saved = blockEntities.getCompound(i);
                BlockEntity blockEntity = level.getBlockEntity(new BlockPos(saved.getInt("x"), saved.getInt("y"), saved.getInt("z")));
                if (blockEntity != null) {
                    blockEntity.loadWithComponents(saved, level.registryAccess());
                }
            }
        }
        BoundingBox3d bounds = min[0] == Integer.MAX_VALUE ? new BoundingBox3d(0, 0, 0, 0, 0, 0)
            : new BoundingBox3d(min[0], min[1], min[2], max[0], max[1], max[2]);
        ServerSubLevel ship = new ServerSubLevel(level, data.uuid(), plotMin, chunkSide, bounds,
            SableNBTUtils.readPose3d(data.fullTag().getCompound("pose")));
        container.addSubLevel(ship);
        return ship;
    }
}
