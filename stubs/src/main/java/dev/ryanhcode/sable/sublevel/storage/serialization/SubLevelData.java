// Stand-in for Sable's SubLevelData: a ship as saved, its id and its full record (plot, pose, bounds).
package dev.ryanhcode.sable.sublevel.storage.serialization;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record SubLevelData(UUID uuid, CompoundTag fullTag) {
}
