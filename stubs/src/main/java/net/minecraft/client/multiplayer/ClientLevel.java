// Stand-in for Minecraft's ClientLevel: a dimension as the client sees it, with the chunks (their
// blocks and later changes) and the entities the server sent it.
package net.minecraft.client.multiplayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    /** The sky colour cache that BadOptimizations' mixin adds to the client level. */
    private Object bo$skyColorCache;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    /** The crack stage shown on each block being broken (the level renderer's part in the game). */
    private final Map<BlockPos, Integer> destroying = new HashMap<>();

    /** Every client level made, for the local connection to send entities to. */
    private static final List<WeakReference<ClientLevel>> LOADED = new ArrayList<>();
    /** The entities the server sent this level. */
    private final Set<UUID> fromServer = new HashSet<>();
    /** How many of the server level's block changes this level has read. */
    private int blocksSeen;

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
        LOADED.add(new WeakReference<>(this));
    }

    /** What the local connection carries at the start of a client tick: each level's entities and changed blocks. */
    public static void receiveEntities(MinecraftServer server) {
        LOADED.removeIf(ref -> ref.get() == null);
        for (WeakReference<ClientLevel> ref : List.copyOf(LOADED)) {
            ClientLevel level = ref.get();
            Level source = level == null ? null : server.getLevel(level.dimension());
            if (source != null) {
                level.receiveEntities(source);
                level.receiveBlocks(source);
            }
        }
    }

    /**
     * The server level's entities as the client gets them: new ones are made from their saved data,
     * known ones take it again, and those the server no longer has are removed. Players are not sent;
     * the client's entities that ride a sent one on the server, the client's player among them, ride
     * it here.
     */
    private void receiveEntities(Level source) {
        Set<UUID> sent = new HashSet<>();
        for (Entity entity : source.getAllEntities()) {
            if (entity instanceof Player) {
                continue;
            }
            CompoundTag tag = new CompoundTag();
            if (!entity.save(tag)) {
                continue;
            }
            sent.add(entity.getUUID());
            Entity known = getEntity(entity.getUUID());
            if (known != null) {
                known.load(tag);
            } else {
                EntityType.create(tag, this).ifPresent(this::addFreshEntity);
            }
            Entity here = getEntity(entity.getUUID());
            for (Entity rider : entity.getPassengers()) {
                Entity mine = getEntity(rider.getUUID());
                if (here != null && mine != null && mine.getVehicle() != here) {
                    mine.startRiding(here, true);
                }
            }
        }
        for (UUID gone : fromServer) {
            Entity known = sent.contains(gone) ? null : getEntity(gone);
            if (known != null) {
                known.discard();
            }
        }
        fromServer.clear();
        fromServer.addAll(sent);
    }

    /** The server level's changed blocks that lie in the chunks this level was sent, as block update packets bring them. */
    private void receiveBlocks(Level source) {
        List<BlockPos> changed = source.changedBlocks();
        for (; blocksSeen < changed.size(); blocksSeen++) {
            BlockPos pos = changed.get(blocksSeen);
            if (hasChunkAt(pos)) {
                setBlock(pos, source.getBlockState(pos), 2);
            }
        }
    }

    /** The entities the client draws: all of the level's. */
    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return chunkSource.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
        if (progress < 0 || progress >= 10) {
            destroying.remove(pos);
        } else {
            destroying.put(pos.immutable(), progress);
        }
    }

    /** The crack stage shown on the block, -1 for none. */
    public int destroyStageAt(BlockPos pos) {
        return destroying.getOrDefault(pos, -1);
    }

    @Override
    public void tickEntities() {
        super.tickEntities();
    }

    /** A changed block on the client: the stand-in's sections need no rebuild, nothing more is done. */
    @Override
    public void sendBlockUpdated(BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
                                 net.minecraft.world.level.block.state.BlockState newState, int flags) {
    }
}
