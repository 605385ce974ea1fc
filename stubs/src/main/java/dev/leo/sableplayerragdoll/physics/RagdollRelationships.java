// Stand-in for the ragdoll mod's part relationships: which parts make one body, wired after the
// parts were loaded, and work done with one part block as the current one.
package dev.leo.sableplayerragdoll.physics;

import java.util.List;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class RagdollRelationships {
    private RagdollRelationships() {
    }

    /** The parts of one body, wired: each learns of the others (the stand-in's joints, RagdollAssemblyHelper). */
    public static void wire(List<BlockEntity> parts) {
        for (BlockEntity part : parts) {
            if (part instanceof RagdollOwnedBlock owned && owned.ragdollIdentity().owner() != null) {
                RagdollAssemblyHelper.join(owned.ragdollIdentity().owner(), part);
            }
        }
    }

    public static void withBlock(BlockEntity block, Runnable task) {
        task.run();
    }
}
