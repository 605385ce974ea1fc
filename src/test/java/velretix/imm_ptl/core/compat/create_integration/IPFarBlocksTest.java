package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.kinetics.drill.DrillBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.saw.SawBlock;

import dev.ryanhcode.offroad.content.blocks.borehead_bearing.BoreheadBearingBlock;
import dev.ryanhcode.offroad.content.blocks.wheel_mount.WheelMountBlock;
import dev.ryanhcode.offroad.content.blocks.wheel_mount.WheelMountBlockEntity;
import dev.ryanhcode.offroad.handlers.client.MultiMiningClientHandler;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.compat.sable_straddle.IPShipCrossingDetector;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddle;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

/**
 * Machines on a ship that straddles a portal reach through it: breakers break the blocks there, in
 * the far world (a sawn trunk falls toward the cut), a player near the ship sees the cracks there
 * through the portal, and a wheel stands
 * on the ground there.
 */
@Tag("sable-create")
class IPFarBlocksTest {
    private final MinecraftServer server = TestGame.get().server();
    private final ServerLevel overworld = server.overworld();
    private final ServerLevel nether = server.getLevel(Level.NETHER);
    private final ClientLevel clientNether = ClientWorldLoader.getWorld(Level.NETHER);

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }

    /**
     * A ship of one stone layer carrying a motor turning the breaker in front of it, both facing
     * +x, moved 3 blocks into a portal into the nether until the breaker's front lies past the
     * plane (x = z0 + 4.2 in the overworld, 600 in the nether, where stone fills the far side from
     * y 77 up to farTop).
     */
    private ServerSubLevel throughPortal(int slot, int z0, BlockState breaker, int farTop) {
        IPStraddle.setEnabled(server, true);
        TestGame.get().player().teleportTo(overworld, z0 - 10, 100, z0 + 2, 0, 0);
        TestShips.container(nether);
        int plotChunk = (25_100 + slot) * 4;
        int px = plotChunk * 16;
        for (BlockPos pos : BlockPos.betweenClosed(px, 64, 0, px + 3, 64, 3)) {
            overworld.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        overworld.setBlock(new BlockPos(px + 2, 65, 1),
            AllBlocks.CREATIVE_MOTOR.getDefaultState().setValue(CreativeMotorBlock.FACING, Direction.EAST), 3);
        overworld.setBlock(new BlockPos(px + 3, 65, 1), breaker, 3);
        ServerSubLevel ship = TestShips.ship(overworld, plotChunk, new Vec3(z0 - 2, 100, z0));
        Portal portal = new Portal(Portal.ENTITY_TYPE, overworld);
        portal.setOriginPos(new Vec3(z0 + 4.2, 102, z0 + 2));
        portal.setOrientation(new Vec3(0, 0, 1), new Vec3(0, 1, 0));
        portal.setSize(8, 8);
        portal.setDestDim(Level.NETHER);
        portal.setDestination(new Vec3(600, 80, z0 + 2));
        overworld.addFreshEntity(portal);
        for (BlockPos pos : BlockPos.betweenClosed(596, 77, z0 - 2, 606, farTop, z0 + 6)) {
            nether.setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
        }
        ship.latestLinearVelocity.set(6, 0, 0);
        tick(4);
        ship.logicalPose().position().x += 3;
        tick(2);
        assertTrue(IPStraddle.straddles(ship));
        return ship;
    }

    @Test
    void aDrillOnAStraddlingShipBreaksTheBlockBeyondThePortal() {
        throughPortal(0, 4000,
            AllBlocks.MECHANICAL_DRILL.getDefaultState().setValue(DrillBlock.FACING, Direction.EAST), 83);
        // The tip's far block: 2.3 blocks past the destination plane, at the tip's height and side.
        BlockPos far = new BlockPos(602, 79, 4001);
        tick(5);
        assertTrue(clientNether.destroyStageAt(far) > 0);
        tick(5);
        assertTrue(nether.getBlockState(far).isAir());
        assertEquals(Blocks.STONE, nether.getBlockState(far.above()).getBlock());
        assertEquals(-1, clientNether.destroyStageAt(far));
    }

    @Test
    void aSawOnAStraddlingShipFellsTheTrunkBeyondThePortalTowardsItsCut() {
        throughPortal(3, 10000,
            AllBlocks.MECHANICAL_SAW.getDefaultState().setValue(SawBlock.FACING, Direction.EAST), 76);
        // A trunk of four stone blocks in the nether where the saw's front reaches.
        BlockPos cut = new BlockPos(602, 79, 10001);
        for (int dy = 0; dy < 4; dy++) {
            nether.setBlock(cut.above(dy), Blocks.STONE.defaultBlockState(), 2);
        }
        tick(10);
        assertTrue(nether.getBlockState(cut.above(3)).isAir());
        List<ItemEntity> drops = nether.getEntitiesOfClass(ItemEntity.class, new AABB(cut).inflate(5));
        assertEquals(3, drops.size());
        for (ItemEntity drop : drops) {
            // Thrown along the cut's line from the saw's place on the far side (x 600.3), a twentieth
            // of the way for each block the drop lies above the cut.
            double fall = drop.getY() - 79.5;
            assertEquals(2.2 * fall / 20, drop.getDeltaMovement().x, 1e-6);
            assertEquals(0, drop.getDeltaMovement().y, 1e-6);
        }
    }

    @Test
    void aBoreheadOnAStraddlingShipMinesTheBlocksBeyondThePortal() {
        throughPortal(1, 6000,
            BoreheadBearingBlock.BLOCK.defaultBlockState().setValue(BoreheadBearingBlock.FACING, Direction.EAST), 83);
        // Its head's blocks past the plane: 1.3 and 2.3 blocks past the destination plane.
        BlockPos far = new BlockPos(601, 79, 6001);
        tick(2);
        assertTrue(MultiMiningClientHandler.stageAt(clientNether, far) > 0);
        tick(10);
        assertTrue(nether.getBlockState(far).isAir());
        assertTrue(nether.getBlockState(far.east()).isAir());
        assertEquals(Blocks.STONE, nether.getBlockState(far.offset(3, 0, 0)).getBlock());
    }

    @Test
    void aWheelPastThePlaneStandsOnTheGroundBeyondThePortal() {
        ServerSubLevel ship = throughPortal(2, 8000,
            WheelMountBlock.BLOCK.defaultBlockState().setValue(WheelMountBlock.FACING, Direction.EAST), 77);
        int px = (25_100 + 2) * 4 * 16;
        WheelMountBlockEntity wheel = (WheelMountBlockEntity) overworld.getBlockEntity(new BlockPos(px + 3, 65, 1));
        tick(1);
        // Its ray down from y 101.5 meets the nether's stone at y 78 there, y 100 here; the overworld
        // below it is empty.
        assertEquals(1.5, wheel.getExtension(), 1e-6);
        assertEquals(Blocks.STONE, wheel.getGround().getBlock());
        assertTrue(overworld.getBlockState(BlockPos.containing(ship.logicalPose().transformPosition(new Vec3(px + 3.5, 63.5, 1.5)))).isAir());
    }

    /** A wheel on a ship, far from portals, stands on the world's ground under it, through a portal's placeholder. */
    @Test
    void aWheelOnAShipReadsTheGroundBelowItInTheWorld() {
        int plotChunk = 25_140 * 4;
        int px = plotChunk * 16;
        overworld.setBlock(new BlockPos(px, 64, 0), Blocks.STONE.defaultBlockState(), 3);
        overworld.setBlock(new BlockPos(px, 65, 0), WheelMountBlock.BLOCK.defaultBlockState(), 3);
        TestShips.ship(overworld, plotChunk, new Vec3(9000, 100, 9000));
        overworld.setBlock(new BlockPos(9000, 100, 9000), PortalPlaceholderBlock.instance.defaultBlockState(), 3);
        overworld.setBlock(new BlockPos(9000, 99, 9000), Blocks.STONE.defaultBlockState(), 3);
        WheelMountBlockEntity wheel = (WheelMountBlockEntity) overworld.getBlockEntity(new BlockPos(px, 65, 0));
        tick(1);
        // Its ray goes down from y 101.5 in the world, past its deck and the placeholder, to the stone's top at 100.
        assertEquals(1.5, wheel.getExtension(), 1e-6);
        assertEquals(Blocks.STONE, wheel.getGround().getBlock());
    }

    /** A bearing's contraption on a ship counts among the ship's blocks that the crossing reads. */
    @Test
    void aContraptionOnAShipIsPartOfItsHullForCrossing() {
        int plotChunk = 25_130 * 4;
        int px = plotChunk * 16;
        overworld.setBlock(new BlockPos(px, 64, 0), Blocks.STONE.defaultBlockState(), 3);
        ServerSubLevel ship = TestShips.ship(overworld, plotChunk, new Vec3(7000, 100, 7000));
        Contraption contraption = new Contraption();
        contraption.getBlocks().put(new BlockPos(0, 0, 2), new StructureBlockInfo(new BlockPos(0, 0, 2), Blocks.STONE.defaultBlockState(), null));
        ControlledContraptionEntity bearing = new ControlledContraptionEntity(ControlledContraptionEntity.TYPE, overworld);
        bearing.setContraption(contraption);
        bearing.setPos(px, 65, 0);
        overworld.addFreshEntity(bearing);
        assertEquals(List.of(new BlockPos(px, 64, 0), new BlockPos(px, 65, 2)),
            IPShipCrossingDetector.blocks(ship, overworld.getGameTime() + 1_000_000));
    }
}
