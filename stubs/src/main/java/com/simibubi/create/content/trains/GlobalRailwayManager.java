// Stand-in for Create's GlobalRailwayManager: the trains known on each side, by id.
package com.simibubi.create.content.trains;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.content.trains.entity.Train;

import net.minecraft.world.level.LevelAccessor;

public class GlobalRailwayManager {
    public final Map<UUID, Train> trains = new HashMap<>();
    private GlobalRailwayManager clientSide;

    /** The client's manager for a client level, this one otherwise. */
    public GlobalRailwayManager sided(LevelAccessor level) {
        if (level != null && level.isClientSide()) {
            if (clientSide == null) {
                clientSide = new GlobalRailwayManager();
            }
            return clientSide;
        }
        return this;
    }
}
