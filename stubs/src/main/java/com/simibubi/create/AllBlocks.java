// Stand-in for Create's AllBlocks: the Create blocks the project and the host example name, each
// with its item registered (the cogwheel as a plain simple shaft block).
package com.simibubi.create;

import com.simibubi.create.content.contraptions.elevator.ElevatorContactBlock;
import com.simibubi.create.content.contraptions.elevator.ElevatorPulleyBlock;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import com.simibubi.create.content.fluids.pump.PumpBlock;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.drill.DrillBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.saw.SawBlock;
import com.simibubi.create.content.kinetics.simpleRelays.AbstractSimpleShaftBlock;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.tterrag.registrate.util.entry.BlockEntry;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class AllBlocks {
    public static final BlockEntry<ShaftBlock> SHAFT = new BlockEntry<>(named(new ShaftBlock(BlockBehaviour.Properties.of()), "shaft"));
    public static final BlockEntry<AbstractSimpleShaftBlock> COGWHEEL = new BlockEntry<>(named(new AbstractSimpleShaftBlock(BlockBehaviour.Properties.of()) { }, "cogwheel"));
    public static final BlockEntry<BeltBlock> BELT = new BlockEntry<>(named(new BeltBlock(BlockBehaviour.Properties.of()), "belt"));
    public static final BlockEntry<CreativeMotorBlock> CREATIVE_MOTOR = new BlockEntry<>(named(new CreativeMotorBlock(BlockBehaviour.Properties.of()), "creative_motor"));
    public static final BlockEntry<FluidPipeBlock> FLUID_PIPE = new BlockEntry<>(named(new FluidPipeBlock(BlockBehaviour.Properties.of()), "fluid_pipe"));
    public static final BlockEntry<PumpBlock> MECHANICAL_PUMP = new BlockEntry<>(named(new PumpBlock(BlockBehaviour.Properties.of()), "mechanical_pump"));
    public static final BlockEntry<TrackBlock> TRACK = new BlockEntry<>(named(new TrackBlock(BlockBehaviour.Properties.of().noCollission()), "track"));

    public static final BlockEntry<DrillBlock> MECHANICAL_DRILL = new BlockEntry<>(named(new DrillBlock(BlockBehaviour.Properties.of()), "mechanical_drill"));
    public static final BlockEntry<SawBlock> MECHANICAL_SAW = new BlockEntry<>(named(new SawBlock(BlockBehaviour.Properties.of()), "mechanical_saw"));

    public static final BlockEntry<ElevatorContactBlock> ELEVATOR_CONTACT = new BlockEntry<>(named(new ElevatorContactBlock(BlockBehaviour.Properties.of()), "elevator_contact"));
    public static final BlockEntry<ElevatorPulleyBlock> ELEVATOR_PULLEY = new BlockEntry<>(named(new ElevatorPulleyBlock(BlockBehaviour.Properties.of()), "elevator_pulley"));

    private AllBlocks() {
    }

    /**
     * Builds each block and registers its item directly when the class loads, unlike Create, whose
     * Registrate entries are filled in during the game's registration events.
     */
    private static <T extends net.minecraft.world.level.block.Block> T named(T block, String path) {
        block.named("create:" + path);
        net.minecraft.core.registries.BuiltInRegistries.ITEM.register(net.minecraft.resources.ResourceLocation.parse("create:" + path),
            new net.minecraft.world.item.BlockItem(block, new net.minecraft.world.item.Item.Properties()).named("create:" + path));
        return block;
    }
}
