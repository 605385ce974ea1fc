package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.fluids.pump.PumpBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * Pipes through a portal: a pump's pressure on a pipe at the portal reaches the pipe on the far
 * side; the Pipes 'n Physics relay hands fluid through the portal and sends back what nobody drains.
 */
@Tag("create")
class IPCreatePortalPipesTest {
    @Test
    void aPumpPushingIntoAPortalPressesThePipeBeyondIt() {
        CreateScenes.portalPair(new BlockPos(0, 64, 10), new BlockPos(0, 64, -20));
        BlockPos farPipe = new BlockPos(0, 65, -21);
        CreateScenes.end().setBlock(new BlockPos(0, 65, 11), AllBlocks.FLUID_PIPE.getDefaultState(), 3);
        CreateScenes.end().setBlock(new BlockPos(0, 65, 12), AllBlocks.FLUID_PIPE.getDefaultState(), 3);
        CreateScenes.nether().setBlock(farPipe, AllBlocks.FLUID_PIPE.getDefaultState(), 3);
        CreateScenes.tick(1);
        // A motor beside the pump turns it; the pump pushes north, into the portal.
        CreateScenes.end().setBlock(new BlockPos(0, 65, 13),
            AllBlocks.MECHANICAL_PUMP.getDefaultState().setValue(PumpBlock.FACING, Direction.NORTH), 3);
        CreateScenes.end().setBlock(new BlockPos(1, 65, 13),
            AllBlocks.CREATIVE_MOTOR.getDefaultState().setValue(CreativeMotorBlock.FACING, Direction.WEST), 3);
        CreateScenes.tick(3);

        FluidTransportBehaviour far = FluidPropagator.getPipe(CreateScenes.nether(), farPipe);
        // Flowing out at the near portal face, it flows in at the far pipe's face toward the portal.
        assertEquals(16, far.getPressure(Direction.SOUTH, true));
        assertEquals(0, far.getPressure(Direction.SOUTH, false));
    }

    @Test
    void theRelayHandsFluidThroughAndReturnsWhatIsNotDrained() {
        CreateScenes.portalPair(new BlockPos(20, 64, 10), new BlockPos(20, 64, -20));
        CreateScenes.end().setBlock(new BlockPos(20, 65, 11), AllBlocks.FLUID_PIPE.getDefaultState(), 3);
        CreateScenes.nether().setBlock(new BlockPos(20, 65, -21), AllBlocks.FLUID_PIPE.getDefaultState(), 3);
        CreateScenes.tick(1);
        IFluidHandler near = CreateScenes.end().getCapability(Capabilities.FluidHandler.BLOCK, new BlockPos(20, 65, 10), Direction.SOUTH);
        IFluidHandler far = CreateScenes.nether().getCapability(Capabilities.FluidHandler.BLOCK, new BlockPos(20, 65, -20), Direction.NORTH);

        assertEquals(500, near.fill(new FluidStack(Fluids.WATER, 500), IFluidHandler.FluidAction.EXECUTE));
        assertEquals(0, near.getFluidInTank(0).getAmount());
        assertEquals(200, far.drain(200, IFluidHandler.FluidAction.EXECUTE).getAmount());
        // The 300 mB left on the far side go back once they have waited there long enough.
        CreateScenes.tick(140);
        assertEquals(0, far.getFluidInTank(0).getAmount());
        assertEquals(300, near.getFluidInTank(0).getAmount());
        assertEquals(Fluids.WATER, near.getFluidInTank(0).getFluid());
    }
}
