package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static velretix.imm_ptl.core.TestGame.run;

import java.util.List;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.elevator.ElevatorPulleyBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;

/**
 * An elevator built at the host console: clicking the pulley assembles the two blocks under it into a
 * car, called to a floor in the nether it rides down through a flat wand portal in its shaft, a far
 * copy of it past the plane; it will not stop there, and back at its floor it is put back.
 */
@Tag("sable-create")
class IPElevatorConsoleTest {
    @Test
    void aCarAssembledAtTheConsoleRidesThroughAFlatPortalToAFloorPastIt() {
        ServerLevel overworld = TestGame.get().server().overworld();
        ServerLevel nether = TestGame.get().server().getLevel(Level.NETHER);
        run("/setblock 40960 80 0 create:elevator_pulley", "/fill 40960 78 0 40960 79 0 minecraft:stone",
            "/setblock 40961 78 0 create:elevator_contact",
            "/execute in minecraft:the_nether run setblock 40961 30 0 create:elevator_contact",
            "/ip_aeronautics debug wand 40959 70 -1 40959 70 2 40962 70 -1 minecraft:the_nether 40959 40 2 40959 40 -1 40962 40 2",
            "/ip_aeronautics straddle debug elevator 40960 80 0");
        ElevatorPulleyBlockEntity pulley = (ElevatorPulleyBlockEntity) overworld.getBlockEntity(new BlockPos(40960, 80, 0));
        assertTrue(pulley.running);
        assertTrue(overworld.getBlockState(new BlockPos(40960, 79, 0)).isAir(), "the car's blocks left the world");
        run("tick 2");

        // The nether's floor is linked across the portal: numbered below the home floor, 30 blocks up in the car's frame.
        assertEquals(List.of("Called pulley 40960, 80, 0: floor 0 (-1) at y 60 of 2"), run("/ip_aeronautics straddle debug elevator 40960 80 0 0"));
        run("tick 40");
        assertEquals(61, pulley.movedContraption.getY(), 1e-6);
        List<ControlledContraptionEntity> copies = nether.getEntitiesOfClass(ControlledContraptionEntity.class,
            new AABB(new BlockPos(40960, 31, 0)), IPElevatorPortals::isFarCopy);
        assertEquals(1, copies.size(), "a far copy past the plane");
        ControlledContraptionEntity copy = copies.get(0);
        assertEquals(31, copy.getY(), 1e-6);
        run("/ip_aeronautics straddle debug elevator 40960 80 0");
        assertTrue(pulley.running, "the car partly through the portal does not stop");

        run("/ip_aeronautics straddle debug elevator 40960 80 0 1", "tick 40", "/ip_aeronautics straddle debug elevator 40960 80 0");
        assertFalse(pulley.running);
        assertTrue(copy.isRemoved());
        assertEquals(Blocks.STONE, overworld.getBlockState(new BlockPos(40960, 78, 0)).getBlock());
        assertEquals(Blocks.STONE, overworld.getBlockState(new BlockPos(40960, 79, 0)).getBlock());
    }
}
