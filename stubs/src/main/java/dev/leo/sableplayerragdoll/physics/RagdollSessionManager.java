// Stand-in for the ragdoll mod's session manager: the last velocity sampled of each ragdoll ship,
// from which impacts are judged.
package dev.leo.sableplayerragdoll.physics;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.joml.Vector3d;

public final class RagdollSessionManager {
    private static final Map<UUID, Vector3d> LAST_VELOCITIES = new HashMap<>();

    private RagdollSessionManager() {
    }
}
