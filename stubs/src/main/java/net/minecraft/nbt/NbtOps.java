// Stand-in for Minecraft's NbtOps: NBT as a data format for codecs.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public String getStringValue(Tag input) {
        return input.getAsString();
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Map<String, Tag> getMapValues(Tag input) {
        // A tag that is not a compound gives null here, whereas Minecraft's NbtOps gives an error
        // result.
        if (!(input instanceof CompoundTag compound)) {
            return null;
        }
        Map<String, Tag> values = new LinkedHashMap<>();
        for (String key : compound.getAllKeys()) {
            values.put(key, compound.get(key));
        }
        return values;
    }

    @Override
    public Tag createMap(Map<String, Tag> values) {
        CompoundTag compound = new CompoundTag();
        values.forEach(compound::put);
        return compound;
    }

    @Override
    public List<Tag> getListValues(Tag input) {
        return input instanceof ListTag list ? new ArrayList<>(list) : null;
    }

    @Override
    public Tag createList(List<Tag> values) {
        ListTag list = new ListTag();
        list.addAll(values);
        return list;
    }

    @Override
    public int[] getIntArray(Tag input) {
        return input instanceof IntArrayTag array ? array.getAsIntArray() : null;
    }

    @Override
    public Tag createIntArray(int[] values) {
        return new IntArrayTag(values);
    }
}
