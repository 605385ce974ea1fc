/*
 * Checks, with Sable present, that only the real elevator car is registered with the ship's
 * physics pipeline and its portal copy is not. It builds an overworld scene with a flat portal
 * into the nether, an elevator pulley above the portal and a running car below it. It then ticks
 * the server and looks in the nether for a copy that `IPElevatorPortals.isFarCopy` accepts. Both
 * entities are then added to one ship's plot, and the pipeline is asked about each of them.
 */
package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.elevator.ElevatorColumn;
import com.simibubi.create.content.contraptions.elevator.ElevatorContraption;
import com.simibubi.create.content.contraptions.elevator.ElevatorPulleyBlockEntity;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.compat.sable_integration.IPRapierPipelineContraptions;
import velretix.imm_ptl.core.portal.Portal;

/** With Sable: a far copy of an elevator car put on a ship's plot gets no physics collider, its car does. */
@Tag("sable-create")
class IPElevatorSableTest {
    @Test
    void aFarCopyOnAShipPlotGetsNoCollider() {
        MinecraftServer server = TestGame.get().server();
        ServerLevel overworld = server.overworld();
        ServerLevel nether = server.getLevel(Level.NETHER);
        // A flat portal at y 100 under a pulley at y 110, leading 60 blocks down into the nether.
        Portal portal = new Portal(Portal.ENTITY_TYPE, overworld);
        // The two axes (0,0,1) and (1,0,0) make a horizontal 3 x 3 plane. The destination at y 40
        // moves anything crossing it 60 blocks down, 100 − 40.
        portal.setOriginPos(new Vec3(20384.5, 100, 0.5));
        portal.setOrientation(new Vec3(0, 0, 1), new Vec3(1, 0, 0));
        portal.setSize(3, 3);
        portal.setDestDim(Level.NETHER);
        portal.setDestination(new Vec3(20384.5, 40, 0.5));
        overworld.addFreshEntity(portal);
        BlockPos pulleyPos = new BlockPos(20384, 110, 0);
        overworld.setBlock(pulleyPos, AllBlocks.ELEVATOR_PULLEY.getDefaultState(), 2);
        ElevatorPulleyBlockEntity pulley = (ElevatorPulleyBlockEntity) overworld.getBlockEntity(pulleyPos);
        // The contact sits one block east of the pulley, at x 20385. `gatherAll` collects the
        // contacts of the column at that x and z facing east.
        overworld.setBlock(new BlockPos(20385, 104, 0), AllBlocks.ELEVATOR_CONTACT.getDefaultState(), 2);
        ElevatorColumn.getOrCreate(overworld, new ElevatorColumn.ColumnCoords(20385, 0, Direction.EAST)).gatherAll();
        // The car stands a block below the plane.
        ElevatorContraption contraption = new ElevatorContraption(new ElevatorColumn.ColumnCoords(1, 0, Direction.EAST), 0);
        contraption.anchor = new BlockPos(20384, 98, 0);
        ControlledContraptionEntity car = ControlledContraptionEntity.TYPE.create(overworld);
        car.setContraption(contraption);
        car.setPos(20384.5, 98, 0.5);
        overworld.addFreshEntity(car);
        // Linking the car and setting `running` makes the pulley treat this car as its moving
        // contraption during the ticks below.
        pulley.movedContraption = car;
        pulley.running = true;
        for (int i = 0; i < 2; i++) {
            server.tickServer();
        }
        ControlledContraptionEntity copy = null;
        // If several copies match, the last one wins. If none appear, `copy` stays null and the
        // assertion below fails.
        for (Entity entity : nether.getAllEntities()) {
            if (entity instanceof ControlledContraptionEntity c && IPElevatorPortals.isFarCopy(c)) {
                copy = c;
            }
        }
        assertNotNull(copy);

        // The plot chunk is 25_200 × 4 = 100800, and the ship floats at (0, 120, 0).
        ServerSubLevel ship = TestShips.ship(overworld, 25_200 * 4, new Vec3(0, 120, 0));
        ServerLevelPlot plot = ship.getPlot();
        plot.addContraption(copy);
        plot.addContraption(car);
        // The cast assumes the pipeline carries the `IPRapierPipelineContraptions` mixin, which
        // exposes `ip_hasContraption`.
        IPRapierPipelineContraptions pipeline = (IPRapierPipelineContraptions) SubLevelPhysicsSystem.require(overworld).getPipeline();
        assertFalse(pipeline.ip_hasContraption(copy));
        assertTrue(pipeline.ip_hasContraption(car));
    }
}
