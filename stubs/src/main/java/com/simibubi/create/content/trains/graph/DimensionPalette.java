// Stand-in for Create's DimensionPalette: numbers the dimensions a saved track graph names.
package com.simibubi.create.content.trains.graph;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class DimensionPalette {
    private final List<ResourceKey<Level>> dimensions = new ArrayList<>();

    public int encode(ResourceKey<Level> dimension) {
        int index = dimensions.indexOf(dimension);
        if (index < 0) {
            dimensions.add(dimension);
            index = dimensions.size() - 1;
        }
        return index;
    }

    public ResourceKey<Level> decode(int index) {
        return dimensions.get(index);
    }
}
