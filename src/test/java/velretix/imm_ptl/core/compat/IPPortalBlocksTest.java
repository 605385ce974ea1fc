/*
 * Builds obsidian frames and placeholder blocks in the test overworld and ticks the server to see
 * when placeholders appear and go. frame and place lay an obsidian ring around a 2 x 3 opening,
 * optionally leaving one cell as air. portalIn puts a matching portal in the opening, and
 * placeholdersIn counts the placeholders there while asserting their axis. Each test works at its
 * own coordinates, so their blocks do not meet.
 */
package velretix.imm_ptl.core.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

/**
 * Placeholder blocks as the game's entries set them up: framed openings fill and clear with
 * their portal (IPFramedPortalBlocks), and placeholders no portal holds go (IPLonePortalBlocks).
 */
class IPPortalBlocksTest {
    private final MinecraftServer server = TestGame.get().server();
    private final ServerLevel overworld = server.overworld();

    /** An obsidian ring around the 2 x 3 opening x 0..1, y 100..102 at z, leaving out one frame cell if asked. */
    private void frame(int z, BlockPos gap) {
        // Sides at x -1 and x 2 for y 100..102, bottom and top at y 99 and 103 for x 0..1; the
        // four corners are never placed.
        for (int y = 100; y <= 102; y++) {
            place(new BlockPos(-1, y, z), gap);
            place(new BlockPos(2, y, z), gap);
        }
        for (int x = 0; x <= 1; x++) {
            place(new BlockPos(x, 99, z), gap);
            place(new BlockPos(x, 103, z), gap);
        }
    }

    private void place(BlockPos pos, BlockPos gap) {
        // A null gap equals no position, so the ring is complete; flag 3 notifies neighbours and
        // sends the change to clients.
        overworld.setBlock(pos, pos.equals(gap) ? Blocks.AIR.defaultBlockState() : Blocks.OBSIDIAN.defaultBlockState(), 3);
    }

    private Portal portalIn(int z) {
        Portal portal = new Portal(Portal.ENTITY_TYPE, overworld);
        // Centre x 1 with width 2 along x spans x 0..2, and centre y 101.5 with height 3 spans y
        // 100..103, mid-block in z: exactly the opening.
        portal.setOriginPos(new Vec3(1, 101.5, z + 0.5));
        portal.setOrientation(new Vec3(1, 0, 0), new Vec3(0, 1, 0));
        portal.setSize(2, 3);
        portal.setDestDim(Level.NETHER);
        portal.setDestination(new Vec3(0, 80, 0));
        overworld.addFreshEntity(portal);
        return portal;
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tickServer();
        }
    }

    private int placeholdersIn(int z) {
        int count = 0;
        // The six cells x 0..1 by y 100..102 at z.
        for (BlockPos cell : BlockPos.betweenClosed(new BlockPos(0, 100, z), new BlockPos(1, 102, z))) {
            BlockState state = overworld.getBlockState(cell);
            if (state.getBlock() == PortalPlaceholderBlock.instance) {
                // The portal's normal runs along z, so every placeholder must carry axis Z.
                assertEquals(Direction.Axis.Z, state.getValue(PortalPlaceholderBlock.AXIS));
                count++;
            }
        }
        return count;
    }

    @Test
    void aFramedOpeningFillsWithPlaceholdersThatGoWithThePortal() {
        frame(10, null);
        Portal portal = portalIn(10);
        ticks(20);
        // All six cells of the 2 x 3 opening hold placeholders.
        assertEquals(6, placeholdersIn(10));

        // The portal holds them, so the checks their placing started keep them.
        ticks(15);
        assertEquals(6, placeholdersIn(10));

        // Removing the portal clears the placeholders with no tick run in between.
        portal.remove(Entity.RemovalReason.KILLED);
        assertEquals(0, placeholdersIn(10));
    }

    @Test
    void anOpeningWithAGapInItsFrameStaysOpen() {
        // The air cell at x 2, y 101 breaks the ring's right side.
        frame(20, new BlockPos(2, 101, 20));
        Portal portal = portalIn(20);
        // Even forty ticks leave the opening without placeholders.
        ticks(40);
        assertEquals(0, placeholdersIn(20));
        portal.discard();
    }

    @Test
    void aPlaceholderNoPortalHoldsIsClearedAfterANeighbourChanges() {
        BlockPos lone = new BlockPos(50, 100, 50);
        overworld.setBlock(lone, PortalPlaceholderBlock.instance.defaultBlockState(), 3);
        // The stone placed east is the neighbour change; after 5 ticks the placeholder is still
        // there, and after 15 in all it is air.
        overworld.setBlock(lone.east(), Blocks.STONE.defaultBlockState(), 3);
        ticks(5);
        assertSame(PortalPlaceholderBlock.instance, overworld.getBlockState(lone).getBlock(), "waits for the delay");
        ticks(10);
        assertTrue(overworld.getBlockState(lone).isAir());
    }

    @Test
    void aLoneSheetClearedWhileAnotherCheckWaitsLeavesTheOtherChecked() {
        BlockPos lone = new BlockPos(60, 100, 50);
        BlockPos other = new BlockPos(70, 100, 50);
        overworld.setBlock(lone, PortalPlaceholderBlock.instance.defaultBlockState(), 3);
        // lone and the cell above form one sheet, and placing the upper cell is itself a neighbour
        // change for lone.
        overworld.setBlock(lone.above(), PortalPlaceholderBlock.instance.defaultBlockState(), 3);
        overworld.setBlock(other, PortalPlaceholderBlock.instance.defaultBlockState(), 3);
        overworld.setBlock(other.east(), Blocks.STONE.defaultBlockState(), 3);
        // clearing the first sheet tells its upper cell of the change while the checks are walked
        ticks(15);
        assertTrue(overworld.getBlockState(lone).isAir());
        assertTrue(overworld.getBlockState(lone.above()).isAir());
        // The other placeholder is still cleared even though the first sheet went while its check
        // was waiting.
        assertTrue(overworld.getBlockState(other).isAir());
    }
}
