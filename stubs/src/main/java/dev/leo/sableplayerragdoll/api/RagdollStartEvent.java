// Stand-in for the ragdoll mod's start event: a player is about to become a ragdoll; cancelling it
// keeps them standing.
package dev.leo.sableplayerragdoll.api;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class RagdollStartEvent extends Event implements ICancellableEvent {
    private final ServerPlayer player;

    public RagdollStartEvent(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer player() {
        return player;
    }
}
