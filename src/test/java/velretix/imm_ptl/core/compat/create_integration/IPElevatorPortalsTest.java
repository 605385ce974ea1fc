package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.elevator.ElevatorColumn;
import com.simibubi.create.content.contraptions.elevator.ElevatorContactBlockEntity;
import com.simibubi.create.content.contraptions.elevator.ElevatorContraption;
import com.simibubi.create.content.contraptions.elevator.ElevatorFloorListPacket;
import com.simibubi.create.content.contraptions.elevator.ElevatorPulleyBlockEntity;
import com.simibubi.create.content.contraptions.elevator.ElevatorPulleyVisual;
import com.simibubi.create.content.contraptions.pulley.AbstractPulleyRenderer;

import net.createmod.catnip.platform.CatnipServices;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
 * pulley will not stop, blocks holding it may not be put back, and its magnet let down past the plane is not drawn.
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

        // A player in the overworld asking for the floors of the copy in the nether is answered.
        ServerPlayer asker = new ServerPlayer(CreateScenes.server(), overworld, "Asker");
        new ElevatorFloorListPacket.RequestFloorList(copy).handle(asker);
        assertEquals(copy.getId(), ((ElevatorFloorListPacket) CatnipServices.NETWORK.sentTo(asker).get(0)).entityId());

        pulley.clicked();
        assertTrue(pulley.running, "the car partly through the portal does not stop");
        // Blocks that hold the pulley refuse to be put back, as Simulated's assembler asks.
        assertNotNull(IPElevatorPortals.whyNotMoved(overworld, pos -> pos.equals(pulleyPos)));
        assertNull(IPElevatorPortals.whyNotMoved(overworld, pos -> false));

        // Let down 12 blocks from y 110, the magnet is past the plane at y 100: its Flywheel visual hides it.
        pulley.offset = pulley.lastOffset = 12;
        ElevatorPulleyVisual visual = new ElevatorPulleyVisual(null, pulley, 1);
        visual.animate(1);
        assertFalse(visual.magnet().isVisible());
        // Without Flywheel, Create's own renderer draws the magnet at the pulley: it is skipped too.
        SuperByteBuffer magnet = CachedBuffers.partial(AllPartialModels.ELEVATOR_MAGNET, pulley.getBlockState());
        AbstractPulleyRenderer.renderAt(overworld, magnet, 12, pulleyPos, new PoseStack(), null);
        assertEquals(0, magnet.draws());
    }

    @Test
    void anArrivedCarIsAtRestAndAContactKeepsItsTargetRelativeWhenMoved() {
        ServerLevel overworld = CreateScenes.overworld();
        ElevatorContraption contraption = new ElevatorContraption(new ElevatorColumn.ColumnCoords(1, 0, Direction.EAST), 0);
        ControlledContraptionEntity car = ControlledContraptionEntity.TYPE.create(overworld);
        car.setContraption(contraption);
        car.moveTo(0.5, 60, 0.5);
        car.setPos(0.5, 61, 0.5);
        assertEquals(new Vec3(0, 1, 0), car.getContactPointMotion(car.position()));
        contraption.arrived = true;
        assertEquals(Vec3.ZERO, car.getContactPointMotion(car.position()));

        // A contact at y 30 sent to y 90 is saved and loaded again 20 blocks higher: it is sent to y 110.
        ElevatorContactBlockEntity saved = new ElevatorContactBlockEntity(new BlockPos(0, 30, 0), AllBlocks.ELEVATOR_CONTACT.getDefaultState());
        saved.columnTarget = 90;
        ElevatorContactBlockEntity moved = new ElevatorContactBlockEntity(new BlockPos(0, 50, 0), AllBlocks.ELEVATOR_CONTACT.getDefaultState());
        moved.loadWithComponents(saved.saveWithoutMetadata(overworld.registryAccess()), overworld.registryAccess());
        assertEquals(110, moved.columnTarget);
    }
}
