// Stand-in for Minecraft's ServerLevel: a dimension the server runs, with its chunk source. Its
// tick also ticks the level's Sable ship container, if it has one (Sable hooks the level's tick), and
// a block changed on a ship's plot is told to that ship's heat map (Sable hooks setBlock).
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;
import java.util.function.BooleanSupplier;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final LongSet forcedChunks = new LongOpenHashSet();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** The chunks kept loaded with no player near (the forceload command), by packed position. */
    public LongSet getForcedChunks() {
        return forcedChunks;
    }

    public boolean setChunkForced(int x, int z, boolean forced) {
        long chunk = ChunkPos.asLong(x, z);
        return forced ? forcedChunks.add(chunk) : forcedChunks.remove(chunk);
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** Sets the state; with Sable, a changed block wakes the physics objects at it and, on a ship's plot, is told to its heat map. */
    @Override
    public boolean setBlock(net.minecraft.core.BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        boolean changed = super.setBlock(pos, state, flags);
        if (changed && SubLevelContainer.getContainer(this) instanceof ServerSubLevelContainer ships) {
            ships.physicsSystem().wakeUpObjectsAt(pos.getX(), pos.getY(), pos.getZ());
            if (ships.getSubLevel(pos.getX() >> 4, pos.getZ() >> 4) instanceof ServerSubLevel ship) {
                ship.getHeatMapManager().onBlockChanged(pos, old, state);
            }
        }
        return changed;
    }

    /** Sends the crack to the players within 32 blocks of it. */
    @Override
    public void destroyBlockProgress(int breakerId, net.minecraft.core.BlockPos pos, int progress) {
        for (ServerPlayer player : players()) {
            if (player.position().distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) < 32 * 32) {
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket(breakerId, pos, progress));
            }
        }
    }

    /** Draws nothing; the count is the players within 32 blocks, the ones the particles would be
     *  sent to. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        int sent = 0;
        for (ServerPlayer player : players()) {
            if (player.position().distanceToSqr(x, y, z) < 32 * 32) {
                sent++;
            }
        }
        return sent;
    }

    @Override
    public List<ServerPlayer> players() {
        return getEntitiesOfClass(ServerPlayer.class, AABB.INFINITE);
    }

    /** One game tick: time moves on, the due scheduled block ticks run, every block entity and entity ticks, then the level's ships. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        for (ScheduledTick due : dueTicks()) {
            BlockState state = getBlockState(due.pos());
            if (state.is(due.block())) {
                state.tick(this, due.pos(), random);
            }
        }
        tickBlockEntities();
        tickEntities();
        if (SubLevelContainer.getContainer(this) instanceof ServerSubLevelContainer ships) {
            ships.tick();
        }
    }

    /** Every chunk of a stand-in level is loaded, entities included. */
    public boolean areEntitiesLoaded(long chunkPos) {
        return true;
    }
}
