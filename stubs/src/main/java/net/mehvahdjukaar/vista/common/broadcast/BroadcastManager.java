// Stand-in for Vista's BroadcastManager: per level, where the viewfinder of each feed stands.
package net.mehvahdjukaar.vista.common.broadcast;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.GlobalPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class BroadcastManager {
    private static final Map<Level, BroadcastManager> INSTANCES = new WeakHashMap<>();

    private final Map<UUID, GlobalPos> viewFinders = new HashMap<>();

    public static BroadcastManager getInstance(Level level) {
        return INSTANCES.computeIfAbsent(level, l -> new BroadcastManager());
    }

    public void registerViewFinder(UUID feedId, GlobalPos viewFinder) {
        viewFinders.put(feedId, viewFinder);
    }

    @Nullable
    public GlobalPos getViewFinderPos(UUID feedId) {
        return viewFinders.get(feedId);
    }
}
