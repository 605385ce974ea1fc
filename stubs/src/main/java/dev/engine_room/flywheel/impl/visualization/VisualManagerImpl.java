// Stand-in for Flywheel's VisualManagerImpl: one kind of visualized object in a level. Adds,
// removals and updates are queued and applied to the storage on the next frame.
package dev.engine_room.flywheel.impl.visualization;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import dev.engine_room.flywheel.impl.visualization.storage.Storage;

public class VisualManagerImpl<T, S extends Storage<T>> {
    private final S storage;
    private final List<T> adds = new ArrayList<>();
    private final List<T> removals = new ArrayList<>();
    private final Set<T> updates = new LinkedHashSet<>();

    public VisualManagerImpl(S storage) {
        this.storage = storage;
    }

    public S getStorage() {
        return storage;
    }

    public void queueAdd(T object) {
        adds.add(object);
    }

    public void queueRemove(T object) {
        removals.add(object);
    }

    public void queueUpdate(T object) {
        updates.add(object);
    }

    /** The objects queued for an update since the last frame. */
    public Set<T> queuedUpdates() {
        return updates;
    }

    /** Applies the queued changes, as a frame does. */
    public void flush() {
        adds.forEach(storage::add);
        removals.forEach(storage::remove);
        adds.clear();
        removals.clear();
        updates.clear();
    }
}
