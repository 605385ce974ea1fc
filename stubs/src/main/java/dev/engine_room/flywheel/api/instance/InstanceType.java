// Stand-in for Flywheel's InstanceType: a kind of instance, and how one is made.
package dev.engine_room.flywheel.api.instance;

import java.util.function.Supplier;

public final class InstanceType<I extends Instance> {
    private final Supplier<I> factory;

    public InstanceType(Supplier<I> factory) {
        this.factory = factory;
    }

    public I create() {
        return factory.get();
    }
}
