// Stand-in for Flywheel's visual Storage: the objects a visual manager has visuals for.
package dev.engine_room.flywheel.impl.visualization.storage;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class Storage<T> {
    private final Set<T> objects = new LinkedHashSet<>();

    public void add(T object) {
        objects.add(object);
    }

    public void remove(T object) {
        objects.remove(object);
    }

    public Set<T> objects() {
        return Collections.unmodifiableSet(objects);
    }
}
