// Stand-in for Create's Contraption: the blocks a moving structure carries, by their position
// relative to its anchor, the entity that moves it, its seats and riders and its mounted storage.
package com.simibubi.create.content.contraptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public class Contraption {
    public AbstractContraptionEntity entity;
    protected Map<BlockPos, StructureBlockInfo> blocks = new HashMap<>();
    /** Where the contraption was assembled from: its local origin in the world. */
    public BlockPos anchor = BlockPos.ZERO;
    /** The seats, by local position, and which rider sits on which (by seat index). */
    protected List<BlockPos> seats = new ArrayList<>();
    protected Map<UUID, Integer> seatMapping = new HashMap<>();
    protected MountedStorageManager storage = new MountedStorageManager();

    public List<BlockPos> getSeats() {
        return seats;
    }

    public Map<UUID, Integer> getSeatMapping() {
        return seatMapping;
    }

    public void setSeatMapping(Map<UUID, Integer> seatMapping) {
        this.seatMapping = seatMapping;
    }

    public MountedStorageManager getStorage() {
        return storage;
    }

    public Map<BlockPos, StructureBlockInfo> getBlocks() {
        return blocks;
    }
}
