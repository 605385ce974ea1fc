package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.drill.DrillBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddle;
import velretix.imm_ptl.core.portal.Portal;

/**
 * A drill on a ship that straddles a portal breaks the block it reaches through the portal, in the
 * far world.
 */
@Tag("sable-create")
class IPDrillPortalsTest {
    private final MinecraftServer server = TestGame.get().server();
    private final ServerLevel overworld = server.overworld();
    private final ServerLevel nether = server.getLevel(Level.NETHER);

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }

    @Test
    void aDrillOnAStraddlingShipBreaksTheBlockBeyondThePortal() {
        IPStraddle.setEnabled(server, true);
        TestGame.get().player().teleportTo(overworld, 3990, 100, 4002, 0, 0);
        TestShips.container(nether);
        int plotChunk = 25_100 * 4;
        int px = plotChunk * 16;
        for (BlockPos pos : BlockPos.betweenClosed(px, 64, 0, px + 3, 64, 3)) {
            overworld.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        overworld.setBlock(new BlockPos(px + 2, 65, 1),
            AllBlocks.CREATIVE_MOTOR.getDefaultState().setValue(CreativeMotorBlock.FACING, Direction.EAST), 3);
        overworld.setBlock(new BlockPos(px + 3, 65, 1),
            AllBlocks.MECHANICAL_DRILL.getDefaultState().setValue(DrillBlock.FACING, Direction.EAST), 3);
        ServerSubLevel ship = TestShips.ship(overworld, plotChunk, new Vec3(3998, 100, 4000));
        // The ship moves 3 blocks into the portal at x = 4004.2: its drill's tip then lies past the plane.
        Portal portal = new Portal(Portal.ENTITY_TYPE, overworld);
        portal.setOriginPos(new Vec3(4004.2, 102, 4002));
        portal.setOrientation(new Vec3(0, 0, 1), new Vec3(0, 1, 0));
        portal.setSize(8, 8);
        portal.setDestDim(Level.NETHER);
        portal.setDestination(new Vec3(600, 80, 4002));
        overworld.addFreshEntity(portal);
        for (BlockPos pos : BlockPos.betweenClosed(596, 77, 3998, 606, 83, 4006)) {
            nether.setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
        }
        ship.latestLinearVelocity.set(6, 0, 0);
        tick(4);
        ship.logicalPose().position().x += 3;
        tick(2);
        assertTrue(IPStraddle.straddles(ship));
        // The tip's far block: 2.3 blocks past the destination plane x = 600, at the tip's height and side.
        BlockPos far = new BlockPos(602, 79, 4001);
        tick(5);
        // The player near the ship sees the crack in the nether through the portal, in its client's nether world.
        assertTrue(ClientWorldLoader.getWorld(Level.NETHER).destroyStageAt(far) > 0);
        tick(5);
        assertTrue(nether.getBlockState(far).isAir());
        assertEquals(Blocks.STONE, nether.getBlockState(far.above()).getBlock());
        assertEquals(-1, ClientWorldLoader.getWorld(Level.NETHER).destroyStageAt(far));
    }
}
