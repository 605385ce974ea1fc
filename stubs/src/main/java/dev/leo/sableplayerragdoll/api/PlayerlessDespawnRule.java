// Stand-in for the ragdoll mod's despawn rule of a ragdoll without a player.
package dev.leo.sableplayerragdoll.api;

public record PlayerlessDespawnRule(long afterTicks) {
    public static PlayerlessDespawnRule never() {
        return new PlayerlessDespawnRule(Long.MAX_VALUE);
    }
}
