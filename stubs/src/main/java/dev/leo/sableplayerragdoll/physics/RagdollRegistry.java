// Stand-in for the ragdoll mod's registry: ragdolls known to be live, restored when their ship loads.
package dev.leo.sableplayerragdoll.physics;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerLevel;

public final class RagdollRegistry {
    /** The ships of live ragdolls. */
    static final Set<UUID> LIVE = new HashSet<>();

    private RagdollRegistry() {
    }

    public static void tryRestoreOnLoad(ServerLevel level, ServerSubLevel ship) {
        if (!RagdollBlockOwnership.blocks(ship).isEmpty()) {
            LIVE.add(ship.getUniqueId());
        }
    }
}
