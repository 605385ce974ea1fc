// Stand-in for Create's BlockStressValues: the stress impact and capacity of each kinetic block,
// in stress units, as registered. Blocks not registered have none.
package com.simibubi.create.api.stress;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;

public final class BlockStressValues {
    public static final Map<Block, Double> IMPACTS = new HashMap<>();
    public static final Map<Block, Double> CAPACITIES = new HashMap<>();

    private BlockStressValues() {
    }

    public static double getImpact(Block block) {
        return IMPACTS.getOrDefault(block, 0.0);
    }

    public static double getCapacity(Block block) {
        return CAPACITIES.getOrDefault(block, 0.0);
    }
}
