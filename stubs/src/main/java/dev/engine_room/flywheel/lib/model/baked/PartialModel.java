// Stand-in for Flywheel's PartialModel: a named model part.
package dev.engine_room.flywheel.lib.model.baked;

import net.minecraft.resources.ResourceLocation;

public final class PartialModel {
    private final ResourceLocation location;

    private PartialModel(ResourceLocation location) {
        this.location = location;
    }

    public static PartialModel of(ResourceLocation location) {
        return new PartialModel(location);
    }

    public ResourceLocation modelLocation() {
        return location;
    }
}
