/*
 * Tests a seat change across an elevator shaft entirely on the client. One chunk is loaded from
 * packet data, and the pulley gets a hand-built shaft instead of one found from a portal. The car
 * spawns in the overworld and its copy 60 blocks lower in the nether, and the copy is registered
 * through `IPElevatorPortals.onClientFarCopy`. After seating the player in the car, a single
 * rendered frame has to move the player onto the copy. The `finally` block undoes every change so
 * later client tests start from the overworld.
 */
package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.elevator.ElevatorColumn;
import com.simibubi.create.content.contraptions.elevator.ElevatorContraption;
import com.simibubi.create.content.contraptions.elevator.ElevatorPulleyBlockEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.teleportation.ClientTeleportationManager;

/**
 * The client's player seated in an elevator car whose shaft runs through a flat portal at y 100
 * into the nether, 60 blocks lower: once his eye is below the plane, the frame seats him on the
 * car's copy in the nether.
 */
@Tag("create")
class IPElevatorSeatCrossingClientTest {
    /**
     * Each car gets one seat at `BlockPos.ZERO`, so seat index 0 exists on both the car and its
     * copy.
     */
    private static ControlledContraptionEntity car(ClientLevel level, Vec3 pos) {
        ElevatorContraption contraption = new ElevatorContraption(new ElevatorColumn.ColumnCoords(1, 0, Direction.EAST), 0);
        contraption.getSeats().add(BlockPos.ZERO);
        ControlledContraptionEntity car = ControlledContraptionEntity.TYPE.create(level);
        car.setContraption(contraption);
        car.setPos(pos);
        level.addFreshEntity(car);
        return car;
    }

    @Test
    void aSeatedRiderWhoseEyePassedTheShaftsPlaneRidesTheCopyBeyondIt() {
        CreateScenes.server();
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel overworld = minecraft.level;
        ClientLevel nether = ClientWorldLoader.getWorld(Level.NETHER);
        BlockPos pulleyPos = new BlockPos(480, 110, 0);
        // The pulley's x of 480 lies in chunk 30 (480 / 16). This chunk has to exist before
        // `setBlock` and `getBlockEntity` can work.
        overworld.getChunkSource().replaceWithPacketData(30, 0);
        overworld.setBlock(pulleyPos, AllBlocks.ELEVATOR_PULLEY.getDefaultState(), 2);
        ElevatorPulleyBlockEntity pulley = (ElevatorPulleyBlockEntity) overworld.getBlockEntity(pulleyPos);
        // The shaft records the nether as its far side, a plane at y 100 and a shift of (0, −60,
        // 0).
        IPElevatorShaft shaft = new IPElevatorShaft(UUID.randomUUID(), Level.NETHER, 100, new BlockPos(0, -60, 0), 0, 0);
        ((IPElevatorPulley) pulley).ip$setChain(List.of(shaft));
        ControlledContraptionEntity car = car(overworld, new Vec3(480, 98, 0));
        car.setControllerPos(pulleyPos);
        pulley.movedContraption = car;
        // The copy's y is the car's y shifted by the shaft: 98 − 60 = 38.
        ControlledContraptionEntity copy = car(nether, new Vec3(480, 38, 0));
        ((IPElevatorFarCopy) copy).ip$setFarInfo(new IPElevatorFarCopy.FarInfo(Level.OVERWORLD, pulleyPos, 0, shaft, Double.NEGATIVE_INFINITY));
        IPElevatorPortals.onClientFarCopy(copy, ((IPElevatorFarCopy) copy).ip$farInfo());

        LocalPlayer player = minecraft.player;
        // The eye position is saved so the `finally` block can return the player exactly here.
        Vec3 home = player.getEyePosition();
        player.setPos(480.5, 97, 0.5);
        car.addSittingPassenger(player, 0);
        try {
            // The crossing happens inside this frame render, not in a tick.
            minecraft.gameRenderer.render(minecraft.getTimer(), true);
            assertSame(copy, player.getVehicle());
            assertSame(nether, player.level());
            // The seat index carries over, so the player keeps seat 0 on the copy.
            assertEquals(0, copy.getContraption().getSeatMapping().get(player.getUUID()));
            // On the copy's seat: its middle, 0.35 up, less a rider's eighth of a block.
            assertEquals(new Vec3(480.5, 38.225, 0.5), player.position());
        } finally {
            // The player dismounts before the entities are discarded. The return trip starts from
            // whatever level the client holds after the frame.
            player.stopRiding();
            copy.discard();
            car.discard();
            overworld.setBlock(pulleyPos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);
            ClientTeleportationManager.changePlayerDimension(player, minecraft.level, overworld, home);
        }
    }
}
