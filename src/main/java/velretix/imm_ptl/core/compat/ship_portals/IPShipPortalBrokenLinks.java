/*
 * Stores a set of portal UUIDs as saved data in the overworld's data storage, written as a list of
 * UUID int-array tags under the key "portals". of() fetches the stored instance or creates an
 * empty one under FILE_ID. add and remove call setDirty only when the set really changed, so the
 * game rewrites the file only after a real change.
 */
package velretix.imm_ptl.core.compat.ship_portals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

/// The persisted set of portals whose ship links are broken, saved with the overworld.
final class IPShipPortalBrokenLinks extends SavedData {
    private static final String FILE_ID = "ip_aeronautics_broken_links";
    
    private final Set<UUID> portals = new HashSet<>();
    
    static IPShipPortalBrokenLinks of(MinecraftServer server) {
        // The null third argument to Factory means no data-fixer type is given for this file.
        return server.overworld().getDataStorage().computeIfAbsent(
            new Factory<>(
                IPShipPortalBrokenLinks::new,
                IPShipPortalBrokenLinks::load,
                null
            ),
            FILE_ID
        );
    }
    
    private static IPShipPortalBrokenLinks load(
        CompoundTag tag, HolderLookup.Provider registries
    ) {
        IPShipPortalBrokenLinks data = new IPShipPortalBrokenLinks();
        // Only int-array entries are read. A stored list of any other element type comes back from
        // getList as empty, so no portals are loaded.
        for (Tag entry : tag.getList("portals", Tag.TAG_INT_ARRAY)) {
            data.portals.add(NbtUtils.loadUUID(entry));
        }
        return data;
    }
    
    @Override
    public @NotNull CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (UUID portal : portals) {
            list.add(NbtUtils.createUUID(portal));
        }
        tag.put("portals", list);
        return tag;
    }
    
    boolean isEmpty() {
        return portals.isEmpty();
    }
    
    boolean contains(UUID portal) {
        return portals.contains(portal);
    }
    
    /**
     * Returns an unmodifiable copy, so callers can iterate over it while add or remove change the
     * set. Its order follows the HashSet and is unspecified.
     */
    List<UUID> portals() {
        return List.copyOf(portals);
    }
    
    void add(UUID portal) {
        if (portals.add(portal)) {
            setDirty();
        }
    }
    
    void remove(UUID portal) {
        if (portals.remove(portal)) {
            setDirty();
        }
    }
    
}
