// Stand-in for Create's Contraption: the blocks a moving structure carries, by their position
// relative to its anchor, the entity that moves it, its seats and riders and its mounted storage.
package com.simibubi.create.content.contraptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;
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
    /** What a click on each (local) block position does, where a block has such a behaviour. */
    protected Map<BlockPos, com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour> interactors = new HashMap<>();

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

    /** The contraption as saved with its entity: its kind, anchor, blocks, seats and riders. */
    public CompoundTag writeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Type", getClass().getName());
        tag.put("Anchor", NbtUtils.writeBlockPos(anchor));
        ListTag blockList = new ListTag();
        blocks.values().forEach(info -> {
            CompoundTag block = new CompoundTag();
            block.put("Pos", NbtUtils.writeBlockPos(info.pos()));
            block.put("State", BlockState.CODEC.encodeStart(NbtOps.INSTANCE, info.state()).result().orElseThrow());
            if (info.nbt() != null) {
                block.put("Data", info.nbt());
            }
            blockList.add(block);
        });
        tag.put("Blocks", blockList);
        ListTag seatList = new ListTag();
        seats.forEach(seat -> seatList.add(NbtUtils.writeBlockPos(seat)));
        tag.put("Seats", seatList);
        CompoundTag mapping = new CompoundTag();
        seatMapping.forEach((uuid, seat) -> mapping.putInt(uuid.toString(), seat));
        tag.put("Passengers", mapping);
        return tag;
    }

    public void readNBT(CompoundTag tag) {
        NbtUtils.readBlockPos(tag, "Anchor").ifPresent(pos -> anchor = pos);
        blocks.clear();
        for (Tag entry : tag.getList("Blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = (CompoundTag) entry;
            BlockPos pos = NbtUtils.readBlockPos(block, "Pos").orElse(BlockPos.ZERO);
            BlockState state = BlockState.CODEC.parse(NbtOps.INSTANCE, block.get("State")).result().orElseThrow();
            blocks.put(pos, new StructureBlockInfo(pos, state, block.contains("Data") ? block.getCompound("Data") : null));
        }
        seats.clear();
        for (Tag entry : tag.getList("Seats", Tag.TAG_INT_ARRAY)) {
            int[] xyz = ((IntArrayTag) entry).getAsIntArray();
            seats.add(new BlockPos(xyz[0], xyz[1], xyz[2]));
        }
        seatMapping.clear();
        CompoundTag mapping = tag.getCompound("Passengers");
        for (String uuid : mapping.getAllKeys()) {
            seatMapping.put(UUID.fromString(uuid), mapping.getInt(uuid));
        }
    }

    /** The contraption a saved tag holds, of the kind it was saved as. */
    public static Contraption fromNBT(CompoundTag tag) {
        Contraption contraption;
        try {
            contraption = (Contraption) Class.forName(tag.getString("Type")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            contraption = new Contraption();
        }
        contraption.readNBT(tag);
        return contraption;
    }

    public Map<BlockPos, StructureBlockInfo> getBlocks() {
        return blocks;
    }
}
