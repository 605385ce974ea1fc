// Stand-in for the ragdoll mod's assembly helper: the joints of each ragdoll between its torso and
// its other parts, by body part.
package dev.leo.sableplayerragdoll.physics;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public final class RagdollAssemblyHelper {
    private static final Map<UUID, Map<RagdollPartBlockEntity.BodyPart, RagdollJoint>> JOINTS = new HashMap<>();

    private RagdollAssemblyHelper() {
    }

    /** A joint of a part to its body; its handle is valid while the part block is in place. */
    public record RagdollJoint(@Nullable Handle handle) {
    }

    public record Handle(BlockEntity part) {
        public boolean isValid() {
            return !part.isRemoved();
        }
    }

    public static Map<RagdollPartBlockEntity.BodyPart, RagdollJoint> joints(UUID owner) {
        return JOINTS.getOrDefault(owner, Map.of());
    }

    static void join(UUID owner, BlockEntity part) {
        if (part instanceof RagdollPartBlockEntity body && body.bodyPart() != RagdollPartBlockEntity.BodyPart.TORSO) {
            JOINTS.computeIfAbsent(owner, o -> new EnumMap<>(RagdollPartBlockEntity.BodyPart.class))
                .put(body.bodyPart(), new RagdollJoint(new Handle(part)));
        }
    }
}
