// Stand-in for Create's MountedStorageManager: the inventories a contraption carries, by local position.
package com.simibubi.create.content.contraptions;

import java.util.HashMap;
import java.util.Map;

import com.simibubi.create.api.contraption.storage.item.MountedItemStorage;

import net.minecraft.core.BlockPos;

public class MountedStorageManager {
    private final Map<BlockPos, MountedItemStorage> items = new HashMap<>();

    public Map<BlockPos, MountedItemStorage> getAllItemStorages() {
        return items;
    }
}
