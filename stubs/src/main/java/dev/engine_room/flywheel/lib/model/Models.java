// Stand-in for Flywheel's Models: the models of partial models, made once.
package dev.engine_room.flywheel.lib.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.model.baked.BakedModelBuilder;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;

public final class Models {
    private static final Map<PartialModel, Model> PARTIALS = new ConcurrentHashMap<>();

    private Models() {
    }

    /**
     * This stub keeps each model for good, while Flywheel drops them on renderer reload.
     */
    public static Model partial(PartialModel partial) {
        return PARTIALS.computeIfAbsent(partial, p -> new BakedModelBuilder(p.get()).build());
    }
}
