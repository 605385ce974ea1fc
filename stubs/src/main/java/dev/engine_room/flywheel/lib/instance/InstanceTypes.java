// Stand-in for Flywheel's InstanceTypes: the library's instance types.
package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.api.instance.InstanceType;

public final class InstanceTypes {
    public static final InstanceType<TransformedInstance> TRANSFORMED = new InstanceType<>(TransformedInstance::new);

    private InstanceTypes() {
    }
}
