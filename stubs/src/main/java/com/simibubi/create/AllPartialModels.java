// Stand-in for Create's AllPartialModels: the model parts the project draws.
package com.simibubi.create;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.resources.ResourceLocation;

public final class AllPartialModels {
    public static final PartialModel ELEVATOR_MAGNET = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create", "block/elevator_pulley/magnet"));
    public static final PartialModel ELEVATOR_BELT = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create", "block/elevator_pulley/belt"));

    private AllPartialModels() {
    }
}
