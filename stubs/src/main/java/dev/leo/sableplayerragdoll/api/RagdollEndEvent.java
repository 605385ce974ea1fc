// Stand-in for the ragdoll mod's end event: a player gets up from a ragdoll, why, and with what
// velocity.
package dev.leo.sableplayerragdoll.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;

public class RagdollEndEvent extends Event {
    private final ServerPlayer player;
    private final Reason reason;
    private final Vec3 exitVelocity;

    public enum Reason { GOT_UP, PLAYER_LOGOUT, DIED }

    public RagdollEndEvent(ServerPlayer player, Reason reason, Vec3 exitVelocity) {
        this.player = player;
        this.reason = reason;
        this.exitVelocity = exitVelocity;
    }

    public ServerPlayer player() {
        return player;
    }

    public Reason reason() {
        return reason;
    }

    public Vec3 exitVelocity() {
        return exitVelocity;
    }
}
