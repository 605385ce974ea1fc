// Stand-in for Create's BeltMovementHandler: which entities a belt may carry, and which entities
// stand in the way of one being carried.
package com.simibubi.create.content.kinetics.belt.transport;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class BeltMovementHandler {
    private BeltMovementHandler() {
    }

    /** Anything not removed, except a sneaking player. */
    public static boolean canBeTransported(Entity entity) {
        return !entity.isRemoved() && !(entity instanceof Player player && player.isShiftKeyDown());
    }

    /** Whether the other entity may be passed through by one being carried. */
    public static boolean isBlockedBy(Entity me, Entity other) {
        return other != me && !shouldIgnoreBlocking(me, other);
    }

    private static boolean shouldIgnoreBlocking(Entity me, Entity other) {
        return other.noPhysics || other.isSpectator() || other.isPassenger();
    }

    /** Where Create keeps how long an entity has been on a belt. */
    public static class TransportedEntityInfo {
        int ticksSinceLastCollision;
    }
}
