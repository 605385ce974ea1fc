// Stand-in for Sable's SubLevelContainer: the ships of one level, by id, and the observers told
// when one joins or leaves. A level has at most one container; getContainer finds it.
package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = Collections.synchronizedMap(new WeakHashMap<>());

    private final Level level;
    private final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();
    private final Collection<SubLevelObserver> observers = new ArrayList<>();

    protected SubLevelContainer(Level level) {
        this.level = level;
    }

    /** The container of the level, or null when it has none. */
    @SuppressWarnings("unchecked")
    @Nullable
    public static <T extends SubLevelContainer> T getContainer(Level level) {
        return (T) CONTAINERS.get(level);
    }

    /** Makes this the level's container and tells the platform's listeners it is ready. */
    protected final void ready() {
        CONTAINERS.put(level, this);
        SableEventPlatform.INSTANCE.containerReady(level, this);
    }

    public Level getLevel() {
        return level;
    }

    @Nullable
    public SubLevel getSubLevel(UUID id) {
        return subLevels.get(id);
    }

    /** The ship whose plot holds the chunk, or null. */
    @Nullable
    public SubLevel getSubLevel(int chunkX, int chunkZ) {
        for (SubLevel subLevel : subLevels.values()) {
            if (subLevel.plotContains(chunkX, chunkZ)) {
                return subLevel;
            }
        }
        return null;
    }

    public List<? extends SubLevel> getAllSubLevels() {
        return List.copyOf(subLevels.values());
    }

    public void addObserver(SubLevelObserver observer) {
        observers.add(observer);
    }

    protected void tickObservers() {
        for (SubLevelObserver observer : List.copyOf(observers)) {
            observer.tick(this);
        }
    }

    protected void add(SubLevel subLevel) {
        subLevels.put(subLevel.getUniqueId(), subLevel);
        for (SubLevelObserver observer : List.copyOf(observers)) {
            observer.onSubLevelAdded(subLevel);
        }
    }

    /** Lets a ship go: it is marked removed and the observers are told why. */
    public void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (subLevels.remove(subLevel.getUniqueId(), subLevel)) {
            subLevel.markRemoved();
            for (SubLevelObserver observer : List.copyOf(observers)) {
                observer.onSubLevelRemoved(subLevel, reason);
            }
        }
    }
}
