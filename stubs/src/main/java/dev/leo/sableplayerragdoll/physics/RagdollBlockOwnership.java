// Stand-in for the ragdoll mod's block ownership: the ragdoll blocks a ship holds, and for an
// owner its torso and the ship of the torso; which ragdoll a player lies in.
package dev.leo.sableplayerragdoll.physics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public final class RagdollBlockOwnership {
    /** The ragdoll each player lies in, by player. */
    static final Map<UUID, UUID> OWNER_BY_PLAYER = new HashMap<>();

    private RagdollBlockOwnership() {
    }

    public static List<BlockEntity> blocks(ServerSubLevel ship) {
        List<BlockEntity> found = new ArrayList<>();
        for (PlotChunkHolder holder : ship.getPlot().getLoadedChunks()) {
            for (BlockEntity blockEntity : holder.getChunk().getBlockEntities().values()) {
                if (blockEntity instanceof RagdollOwnedBlock) {
                    found.add(blockEntity);
                }
            }
        }
        return found;
    }

    @Nullable
    public static UUID ownerForPlayer(ServerLevel level, UUID player) {
        return OWNER_BY_PLAYER.get(player);
    }

    /** The owner's torso block, or null. */
    @Nullable
    public static BlockEntity findLimb(ServerLevel level, UUID owner) {
        ServerSubLevel ship = root(level, owner);
        return ship == null ? null : torsoOf(ship, owner);
    }

    /** The ship that holds the owner's torso, or null. */
    @Nullable
    public static ServerSubLevel root(ServerLevel level, UUID owner) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null) {
            for (ServerSubLevel ship : container.getAllSubLevels()) {
                if (torsoOf(ship, owner) != null) {
                    return ship;
                }
            }
        }
        return null;
    }

    @Nullable
    private static BlockEntity torsoOf(ServerSubLevel ship, UUID owner) {
        for (BlockEntity blockEntity : blocks(ship)) {
            if (blockEntity instanceof RagdollPartBlockEntity part && part.bodyPart() == RagdollPartBlockEntity.BodyPart.TORSO
                && owner.equals(part.ragdollIdentity().owner())) {
                return blockEntity;
            }
        }
        return null;
    }
}
