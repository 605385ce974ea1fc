// Stand-in for Minecraft's RegistryAccess: a level's registries, as handed to saving and loading.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {
    };
}
