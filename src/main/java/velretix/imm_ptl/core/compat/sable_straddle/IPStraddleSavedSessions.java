/*
 * Keeps, across server restarts, which portals each straddling ship is crossing, as a list of
 * portal UUIDs per ship in a single SavedData stored on the overworld. of fetches or creates it
 * through the data storage; load and save convert between the map and an NBT list of compounds,
 * each with a ship UUID and its portal UUIDs. add, remove and clear mark it dirty only when
 * content changes, and add keeps the map at MAX_SHIPS by evicting the earliest-inserted ship.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

/**
 * The ships mid-{@linkplain IPStraddle straddle} and the portals they straddle,
 * kept on the server between runs.
 *
 * <p>It lives on the overworld, so there is one file for the server rather than
 * one per dimension.</p>
 */
final class IPStraddleSavedSessions extends SavedData {
    private static final String FILE_ID = "ip_aeronautics_straddle_sessions";
    private static final int MAX_SHIPS = 512;
    
    /**
     * The portals each ship is straddling, in insertion order so the oldest ship
     * can be dropped first.
     */
    private final Map<UUID, List<UUID>> portalsByShip = new LinkedHashMap<>();
    
    static IPStraddleSavedSessions of(final MinecraftServer server) {
        // The null third argument means no DataFixTypes, so the file is never run through data
        // fixers.
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(
            IPStraddleSavedSessions::new,
            IPStraddleSavedSessions::load,
            null
        ), FILE_ID);
    }
    
    private static IPStraddleSavedSessions load(final CompoundTag tag, final HolderLookup.Provider registries) {
        final IPStraddleSavedSessions saved = new IPStraddleSavedSessions();
        // 10 is the NBT compound type id, so only compound entries are read; a missing or
        // differently typed list yields an empty one and nothing loads.
        for (final Tag entry : tag.getList("ships", 10)) {
            final CompoundTag ship = (CompoundTag) entry;
            final List<UUID> portals = new ArrayList<>();
            // Portal UUIDs are stored as int arrays, the form NbtUtils.createUUID writes in save.
            for (final Tag portal : ship.getList("portals", Tag.TAG_INT_ARRAY)) {
                portals.add(NbtUtils.loadUUID(portal));
            }
            // Entries without a ship UUID or with no portals are skipped, keeping the rule that no
            // ship maps to an empty list.
            if (ship.hasUUID("ship") && !portals.isEmpty()) {
                saved.portalsByShip.put(ship.getUUID("ship"), portals);
            }
        }
        return saved;
    }
    
    @Override
    public @NotNull CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries) {
        final ListTag ships = new ListTag();
        // Ships are written in insertion order and read back into a LinkedHashMap in the same
        // order, so eviction order survives a restart.
        for (final Map.Entry<UUID, List<UUID>> entry : portalsByShip.entrySet()) {
            final CompoundTag ship = new CompoundTag();
            ship.putUUID("ship", entry.getKey());
            final ListTag portals = new ListTag();
            for (final UUID portal : entry.getValue()) {
                portals.add(NbtUtils.createUUID(portal));
            }
            ship.put("portals", portals);
            ships.add(ship);
        }
        tag.put("ships", ships);
        return tag;
    }
    
    boolean has(final UUID ship, final UUID portal) {
        final List<UUID> portals = portalsByShip.get(ship);
        return portals != null && portals.contains(portal);
    }
    
    List<UUID> portalsOf(final UUID ship) {
        final List<UUID> portals = portalsByShip.get(ship);
        // A copy is returned, so callers cannot change the stored list and are not affected by
        // later add or remove calls.
        return portals == null ? List.of() : List.copyOf(portals);
    }
    
    void add(final UUID ship, final UUID portal) {
        // A new ship goes to the end of insertion order; adding to a ship already present does not
        // move it, so age is counted from its first portal.
        final List<UUID> portals = portalsByShip.computeIfAbsent(ship, id -> new ArrayList<>(2));
        if (!portals.contains(portal)) {
            portals.add(portal);
            setDirty();
        }
        
        // Bound the map by dropping the oldest ship.
        if (portalsByShip.size() > MAX_SHIPS) {
            final Iterator<UUID> oldest = portalsByShip.keySet().iterator();
            oldest.next();
            oldest.remove();
        }
    }
    
    void remove(final UUID ship, final UUID portal) {
        final List<UUID> portals = portalsByShip.get(ship);
        if (portals != null && portals.remove(portal)) {
            // An emptied list removes the ship entirely, so load's non-empty rule also holds in
            // memory.
            if (portals.isEmpty()) {
                portalsByShip.remove(ship);
            }
            setDirty();
        }
    }
    
    void clear() {
        if (!portalsByShip.isEmpty()) {
            portalsByShip.clear();
            setDirty();
        }
    }
}
