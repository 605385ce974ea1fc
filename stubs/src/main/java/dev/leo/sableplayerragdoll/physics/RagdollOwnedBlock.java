// Stand-in for the ragdoll mod's owned-block view: a block entity that belongs to a ragdoll.
package dev.leo.sableplayerragdoll.physics;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public interface RagdollOwnedBlock {
    Identity ragdollIdentity();

    /** The ragdoll the block belongs to, the limb it is, and whether it was cut off. */
    record Identity(@Nullable UUID owner, @Nullable UUID limb, boolean severed) {
    }
}
