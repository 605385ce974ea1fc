// Stand-in for Create's AllPartialModels: the model parts the project draws.
package com.simibubi.create;

import com.simibubi.create.content.fluids.FluidTransportBehaviour;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;

import net.minecraft.resources.ResourceLocation;

public final class AllPartialModels {
    public static final PartialModel ELEVATOR_MAGNET = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create", "block/elevator_pulley/magnet"));
    public static final PartialModel ELEVATOR_BELT = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create", "block/elevator_pulley/belt"));

    public static final PartialModel SHAFT_HALF = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create", "block/shaft_half"));
    /** The pipe face parts, by part and the side they face. */
    public static final Map<FluidTransportBehaviour.AttachmentTypes.ComponentPartials, Map<Direction, PartialModel>> PIPE_ATTACHMENTS = new EnumMap<>(FluidTransportBehaviour.AttachmentTypes.ComponentPartials.class);

    static {
        for (FluidTransportBehaviour.AttachmentTypes.ComponentPartials part : FluidTransportBehaviour.AttachmentTypes.ComponentPartials.values()) {
            Map<Direction, PartialModel> sides = new EnumMap<>(Direction.class);
            for (Direction side : Direction.values()) {
                sides.put(side, PartialModel.of(ResourceLocation.fromNamespaceAndPath("create", "block/fluid_pipe/" + part.name().toLowerCase(java.util.Locale.ROOT) + "/" + side.getSerializedName())));
            }
            PIPE_ATTACHMENTS.put(part, sides);
        }
    }

    private AllPartialModels() {
    }
}
