// Stand-in for the ragdoll mod's API: whether a ship is a ragdoll body, and spawning a ragdoll
// with no player: a torso part block on a ship of its own at the position, with the velocity.
package dev.leo.sableplayerragdoll.api;

import java.util.BitSet;
import java.util.UUID;

import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity;
import dev.leo.sableplayerragdoll.physics.RagdollBlockOwnership;
import dev.leo.sableplayerragdoll.physics.RagdollPartBlock;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class RagdollAPI {
    private RagdollAPI() {
    }

    /** A spawned ragdoll, named by its owner id. */
    public record Session(UUID id, ServerSubLevel ship) {
    }

    public static boolean isRagdollSubLevel(SubLevel subLevel) {
        return subLevel instanceof ServerSubLevel ship && !RagdollBlockOwnership.blocks(ship).isEmpty();
    }

    /** Null when the level has no ship container or no free plot. */
    @Nullable
    public static Session spawnPlayerless(ServerLevel level, Vec3 pos, double yaw, Vec3 velocity, PlayerlessDespawnRule rule) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        BitSet taken = container.getOccupancy();
        int slot = taken.nextClearBit(0);
        int side = 1 << container.getLogSideLength();
        if (slot >= side * side) {
            return null;
        }
        int chunks = 1 << container.getLogPlotSize();
        ChunkPos min = new ChunkPos((container.getOrigin().x() + slot % side) * chunks, (container.getOrigin().y() + slot / side) * chunks);
        BlockPos torso = new BlockPos(min.getMinBlockX(), 64, min.getMinBlockZ());
        level.setBlock(torso, RagdollPartBlock.INSTANCE.defaultBlockState(), 2);
        UUID owner = UUID.randomUUID();
        ((RagdollPartBlockEntity) level.getBlockEntity(torso)).setPart(RagdollPartBlockEntity.BodyPart.TORSO, owner, owner);
        Pose3d pose = new Pose3d();
        pose.position().set(pos.x, pos.y, pos.z);
        pose.rotationPoint().set(torso.getX() + 0.5, torso.getY() + 0.5, torso.getZ() + 0.5);
        pose.orientation().rotateY(Math.toRadians(-yaw));
        ServerSubLevel ship = new ServerSubLevel(level, UUID.randomUUID(), min, chunks, new BoundingBox3d(torso), pose);
        ship.latestLinearVelocity.set(velocity.x, velocity.y, velocity.z);
        container.addSubLevel(ship);
        return new Session(owner, ship);
    }
}
