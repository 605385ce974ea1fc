// Stand-in for Let It Walk's WalkerRemnants: a level's saved limp-leg remnants, the saved core of a
// walker whose legs went limp, by the id of the hull that carried it.
package dev.letitwalk.walker;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class WalkerRemnants extends SavedData {
    private final Map<UUID, CompoundTag> entries = new HashMap<>();

    static WalkerRemnants get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(WalkerRemnants::new, (tag, registries) -> {
            WalkerRemnants remnants = new WalkerRemnants();
            tag.getAllKeys().forEach(hull -> remnants.entries.put(UUID.fromString(hull), tag.getCompound(hull)));
            return remnants;
        }, null), "let_it_walk_remnants");
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        entries.forEach((hull, remnant) -> tag.put(hull.toString(), remnant));
        return tag;
    }
}
