// Stand-in for Minecraft's PalettedContainer: the 16 x 16 x 16 values of a chunk section as a
// palette and an index per position; its codec reads and writes {palette: [...], data: [...]},
// each palette entry through the value codec.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.IdMapper;

public class PalettedContainer<T> {
    private final List<T> palette;
    private final int[] indices;

    public enum Strategy { SECTION_STATES, SECTION_BIOMES }

    private PalettedContainer(List<T> palette, int[] indices) {
        this.palette = palette;
        this.indices = indices;
    }

    /** A container with the values of the section, given by position (y, z, x order), defaulting to the given value. */
    public static <T> PalettedContainer<T> of(T defaultValue, Map<Integer, T> values) {
        List<T> palette = new ArrayList<>(List.of(defaultValue));
        int[] indices = new int[4096];
        values.forEach((index, value) -> {
            int at = palette.indexOf(value);
            if (at < 0) {
                palette.add(value);
                at = palette.size() - 1;
            }
            indices[index] = at;
        });
        return new PalettedContainer<>(palette, indices);
    }

    public static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    public T get(int x, int y, int z) {
        return palette.get(indices[index(x, y, z)]);
    }

    /**
     * Ignores the registry and strategy, which Minecraft's codec uses when choosing and rebuilding
     * palettes.
     */
    public static <T> Codec<PalettedContainer<T>> codecRW(IdMapper<T> registry, Codec<T> codec, Strategy strategy, T defaultValue) {
        return new Codec<>() {
            @Override
            public PalettedContainer<T> decode(String text) {
                throw new UnsupportedOperationException("a paletted container has no text form");
            }

            @Override
            public String encode(PalettedContainer<T> value) {
                throw new UnsupportedOperationException("a paletted container has no text form");
            }

            @Override
            public <D> DataResult<PalettedContainer<T>> parse(DynamicOps<D> ops, D input) {
                Map<String, D> map = ops.getMapValues(input);
                List<D> entries = map == null || !map.containsKey("palette") ? null : ops.getListValues(map.get("palette"));
                // Data must be a plain array of 4096 palette indices, whereas Minecraft stores
                // packed longs and may leave data out when the palette has one entry.
                int[] data = map == null || !map.containsKey("data") ? null : ops.getIntArray(map.get("data"));
                if (entries == null || data == null || data.length != 4096) {
                    return DataResult.error("not a paletted container: " + input);
                }
                List<T> palette = new ArrayList<>();
                for (D entry : entries) {
                    DataResult<T> value = codec.parse(ops, entry);
                    if (value.result().isEmpty()) {
                        return DataResult.error("bad palette entry: " + entry);
                    }
                    palette.add(value.result().get());
                }
                for (int index : data) {
                    if (index < 0 || index >= palette.size()) {
                        return DataResult.error("index out of the palette: " + index);
                    }
                }
                return DataResult.success(new PalettedContainer<>(palette, data.clone()));
            }

            @Override
            public <D> DataResult<D> encodeStart(DynamicOps<D> ops, PalettedContainer<T> value) {
                List<D> entries = new ArrayList<>();
                for (T entry : value.palette) {
                    entries.add(codec.encodeStart(ops, entry).result().orElseThrow());
                }
                Map<String, D> map = new LinkedHashMap<>();
                map.put("palette", ops.createList(entries));
                // Writes one int per position rather than Minecraft's bit-packed longs.
                map.put("data", ops.createIntArray(value.indices.clone()));
                return DataResult.success(ops.createMap(map));
            }
        };
    }
}
