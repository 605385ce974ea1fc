/*
 * Ship code reaches a block's far side in two steps: farSides asks IPStraddle for the far sides of
 * the ship holding a block, or returns an empty list on the client, for no ship or for a ship that
 * does not straddle a portal. far then maps one block through the first side containing it.
 * sendToViewers sends a packet to the watchers of a set of blocks and keeps no state between
 * calls.
 */
package velretix.imm_ptl.core.compat.create_integration;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.chunk_loading.ImmPtlChunkTracking;
import velretix.imm_ptl.core.compat.sable_integration.IPShipThroughPortalSync;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddle;

/**
 * Helpers for blocks of a ship that straddles a portal: finding where a block lies on the far side,
 * and sending packets to the players watching the blocks' chunks.
 */
public final class IPFarBlocks {
    private IPFarBlocks() {
    }
    
    /**
     * A block's position on the far side of a portal, with the state found there.
     */
    public record Far(ServerLevel level, BlockPos pos, BlockState state, IPStraddle.FarSide side) {
    }
    
    public static List<IPStraddle.FarSide> farSides(BlockEntity blockEntity) {
        Level level = blockEntity.getLevel();
        // A block entity with no level, or one on the client, has no far side.
        if (level == null || level.isClientSide()) return List.of();
        return farSides(Sable.HELPER.getContaining(blockEntity));
    }
    
    public static List<IPStraddle.FarSide> farSides(@Nullable SubLevel ship) {
        if (ship == null || ship.getLevel().isClientSide()) return List.of();
        // Only ships that straddle a portal have far sides.
        if (!IPStraddle.straddles(ship)) return List.of();
        return IPStraddle.farSidesOf(ship);
    }
    
    @Nullable
    public static Far far(List<IPStraddle.FarSide> sides, BlockPos pos) {
        // The block's center is tested and mapped, so a block counts as inside a side by its
        // middle and not its corner.
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.5;
        double z = pos.getZ() + 0.5;
        // The first side containing the point wins, so the order of sides decides overlaps.
        for (IPStraddle.FarSide side : sides) {
            if (!side.contains(x, y, z)) continue;
            BlockPos mapped = BlockPos.containing(
                side.map().mapPoint(new Vec3(x, y, z))
            );
            // An unloaded destination counts as air.
            ServerLevel dest = side.dest();
            // An unloaded destination chunk is not read.
            BlockState state = dest.isLoaded(mapped)
                ? dest.getBlockState(mapped)
                : Blocks.AIR.defaultBlockState();
            return new Far(dest, mapped, state, side);
        }
        return null;
    }
    
    /**
     * Sends the packet once to every player who has any of the blocks' chunks loaded.
     */
    public static void sendToViewers(ServerLevel level, Collection<BlockPos> blocks, Packet<?> packet) {
        LongOpenHashSet chunks = new LongOpenHashSet();
        Set<ServerPlayer> sent = new HashSet<>();
        for (BlockPos block : blocks) {
            // Shifting by 4 floors negative coordinates too: x = -1 gives chunk -1, x = 17 gives
            // chunk 1.
            int chunkX = block.getX() >> 4;
            int chunkZ = block.getZ() >> 4;
            // Each chunk's watchers are looked up once, however many blocks share it.
            if (!chunks.add(ChunkPos.asLong(chunkX, chunkZ))) continue;
            Object2ObjectOpenHashMap<ServerPlayer, ImmPtlChunkTracking.PlayerWatchRecord> records =
                ImmPtlChunkTracking.getWatchRecordForChunk(level.dimension(), chunkX, chunkZ);
            if (records == null) continue;
            for (ImmPtlChunkTracking.PlayerWatchRecord record : records.values()) {
                // A watcher must have the chunk loaded, and sent.add stops a player watching
                // several chunks from getting the packet twice.
                if (record.isLoadedToPlayer && sent.add(record.player)) {
                    IPShipThroughPortalSync.sendToViewer(record.player, level.dimension(), packet);
                }
            }
        }
    }
}
