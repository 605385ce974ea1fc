// Stand-in for Sodium's LevelSlice: the copy of a client level's blocks a chunk section is meshed
// from; here only the level it was taken from.
package net.caffeinemc.mods.sodium.client.world;

import net.minecraft.client.multiplayer.ClientLevel;

public class LevelSlice {
    private final ClientLevel level;

    public LevelSlice(ClientLevel level) {
        this.level = level;
    }
}
