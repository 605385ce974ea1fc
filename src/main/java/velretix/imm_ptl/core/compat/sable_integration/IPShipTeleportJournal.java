/*
 * Crash safety for ship moves: before a ship is removed from its source level, its record (the
 * ship as it is to load in the destination, with both dimensions and the source floor) is kept in
 * saved data on the overworld, and dropped once the ship has loaded somewhere. At server start
 * each record still there is loaded into its destination, and dropped when that works.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

public final class IPShipTeleportJournal extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String FILE_ID = "ip_aeronautics_ship_journal";

    /** Pending moves by ship id: src, dst, src_min_y and the ship's record. */
    private final Map<UUID, CompoundTag> pending = new LinkedHashMap<>();

    private static IPShipTeleportJournal of(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(IPShipTeleportJournal::new, IPShipTeleportJournal::load, null), FILE_ID);
    }

    public static void write(MinecraftServer server, UUID shipId, ResourceLocation srcDim, ResourceLocation dstDim, int srcMinBuildHeight, SubLevelData data) {
        CompoundTag record = new CompoundTag();
        record.putString("src", srcDim.toString());
        record.putString("dst", dstDim.toString());
        record.putInt("src_min_y", srcMinBuildHeight);
        record.put("data", data.fullTag().copy());
        IPShipTeleportJournal journal = of(server);
        journal.pending.put(shipId, record);
        journal.setDirty();
    }

    public static void delete(MinecraftServer server, UUID shipId) {
        IPShipTeleportJournal journal = of(server);
        if (journal.pending.remove(shipId) != null) {
            journal.setDirty();
        }
    }

    /** Loads every move left pending into its destination; a record that loads is dropped. */
    public static void replayPending(MinecraftServer server) {
        for (Map.Entry<UUID, CompoundTag> entry : Map.copyOf(of(server).pending).entrySet()) {
            CompoundTag record = entry.getValue();
            ServerLevel destination = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(record.getString("dst"))));
            ServerSubLevelContainer container = destination == null ? null : SubLevelContainer.getContainer(destination);
            SubLevelData data = SubLevelSerializer.fromData(record.getCompound("data").copy());
            if (container != null && data != null
                && IPSableBridge.reloadInDestination(record.getInt("src_min_y"), destination, container, data) != null) {
                LOGGER.info("[IPShipPortal] ship {} left mid-move by the last run loaded into {}", entry.getKey(), record.getString("dst"));
                delete(server, entry.getKey());
            } else {
                LOGGER.warn("[IPShipPortal] ship {} left mid-move to {} could not be loaded; kept for the next start", entry.getKey(), record.getString("dst"));
            }
        }
    }

    private static IPShipTeleportJournal load(CompoundTag tag, HolderLookup.Provider registries) {
        IPShipTeleportJournal journal = new IPShipTeleportJournal();
        CompoundTag ships = tag.getCompound("ships");
        for (String id : ships.getAllKeys()) {
            journal.pending.put(UUID.fromString(id), ships.getCompound(id));
        }
        return journal;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag ships = new CompoundTag();
        pending.forEach((id, record) -> ships.put(id.toString(), record));
        tag.put("ships", ships);
        return tag;
    }
}
