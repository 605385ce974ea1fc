package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.elevator.ElevatorColumn;
import com.simibubi.create.content.contraptions.elevator.ElevatorContraption;
import com.simibubi.create.content.contraptions.elevator.ElevatorPulleyBlockEntity;
import com.simibubi.create.content.contraptions.elevator.ElevatorPulleyVisual;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.portal.Portal;

/**
 * An elevator car partly through a flat portal in its shaft: a far copy stands past the plane,
 * the floors of both columns are one list, the seated rider below the plane rides the copy, the
 * pulley will not stop, and its magnet let down past the plane is not drawn.
 */
@Tag("create")
class IPElevatorPortalsTest {
    @Test
    void aCarPartlyThroughAFlatPortalIsCopiedPastItAndKeepsRunning() {
        ServerLevel overworld = CreateScenes.overworld();
        ServerLevel nether = CreateScenes.nether();
        // A 3 x 3 portal lying flat at y 100 under a pulley at y 110, leading 60 blocks down in the nether.
        Portal portal = new Portal(Portal.ENTITY_TYPE, overworld);
        portal.setOriginPos(new Vec3(384.5, 100, 0.5));
        portal.setOrientation(new Vec3(0, 0, 1), new Vec3(1, 0, 0));
        portal.setSize(3, 3);
        portal.setDestDim(Level.NETHER);
        portal.setDestination(new Vec3(384.5, 40, 0.5));
        overworld.addFreshEntity(portal);
        BlockPos pulleyPos = new BlockPos(384, 110, 0);
        overworld.setBlock(pulleyPos, AllBlocks.ELEVATOR_PULLEY.getDefaultState(), 2);
        ElevatorPulleyBlockEntity pulley = (ElevatorPulleyBlockEntity) overworld.getBlockEntity(pulleyPos);

        // The car's column of floors lies one block east of it: a floor at y 104 above the plane here,
        // one at y 30 in the nether.
        ElevatorColumn.ColumnCoords homeCoords = new ElevatorColumn.ColumnCoords(385, 0, Direction.EAST);
        overworld.setBlock(new BlockPos(385, 104, 0), AllBlocks.ELEVATOR_CONTACT.getDefaultState(), 2);
        nether.setBlock(new BlockPos(385, 30, 0), AllBlocks.ELEVATOR_CONTACT.getDefaultState(), 2);
        ElevatorColumn home = ElevatorColumn.getOrCreate(overworld, homeCoords);
        home.gatherAll();

        // The car stands a block below the plane, its seated rider's head too.
        ElevatorContraption contraption = new ElevatorContraption(new ElevatorColumn.ColumnCoords(1, 0, Direction.EAST), 0);
        contraption.anchor = new BlockPos(384, 98, 0);
        contraption.getSeats().add(BlockPos.ZERO);
        ControlledContraptionEntity car = ControlledContraptionEntity.TYPE.create(overworld);
        car.setContraption(contraption);
        car.setPos(384.5, 98, 0.5);
        overworld.addFreshEntity(car);
        Entity rider = Display.BlockDisplay.TYPE.create(overworld);
        rider.setPos(384.5, 98.5, 0.5);
        overworld.addFreshEntity(rider);
        car.addSittingPassenger(rider, 0);
        pulley.movedContraption = car;
        pulley.running = true;

        CreateScenes.tick(2);

        ControlledContraptionEntity copy = null;
        for (Entity entity : nether.getAllEntities()) {
            if (entity instanceof ControlledContraptionEntity c && IPElevatorPortals.isFarCopy(c)) {
                copy = c;
            }
        }
        assertNotNull(copy, "a far copy in the nether");
        assertEquals(38, copy.getY(), 1e-6);
        // The rider went on in the nether (as its copy there), seated on the far copy.
        assertTrue(rider.isRemoved());
        assertEquals(1, copy.getPassengers().size());
        assertEquals(nether, copy.getPassengers().get(0).level());
        assertEquals(0, copy.getContraption().getSeatMapping().get(copy.getPassengers().get(0).getUUID()));
        assertEquals(List.of(30 + 60, 104), home.compileNamesList().stream().map(f -> f.getFirst()).sorted().toList());

        pulley.clicked();
        assertTrue(pulley.running, "the car partly through the portal does not stop");

        // Let down 12 blocks from y 110, the magnet is past the plane at y 100: its Flywheel visual hides it.
        pulley.offset = pulley.lastOffset = 12;
        ElevatorPulleyVisual visual = new ElevatorPulleyVisual(null, pulley, 1);
        visual.animate(1);
        assertFalse(visual.magnet().isVisible());
    }
}
