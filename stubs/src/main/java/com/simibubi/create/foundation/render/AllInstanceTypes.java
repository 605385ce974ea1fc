// Stand-in for Create's AllInstanceTypes: the instance types of Create's visuals.
package com.simibubi.create.foundation.render;

import com.simibubi.create.content.kinetics.base.RotatingInstance;
import com.simibubi.create.content.processing.burner.ScrollInstance;

import dev.engine_room.flywheel.api.instance.InstanceType;

public final class AllInstanceTypes {
    /**
     * These are factories only; Create's types also carry a layout, writer and shaders.
     */
    public static final InstanceType<ScrollInstance> SCROLLING = new InstanceType<>(ScrollInstance::new);

    public static final InstanceType<RotatingInstance> ROTATING = new InstanceType<>(RotatingInstance::new);

    private AllInstanceTypes() {
    }
}
