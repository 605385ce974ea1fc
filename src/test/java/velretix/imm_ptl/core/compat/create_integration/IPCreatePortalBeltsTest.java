package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltPart;
import com.simibubi.create.content.kinetics.belt.BeltSlope;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestMob;

/**
 * A belt running into a portal: its items go on to the belt beyond, placed at the far plane, and
 * wait while that belt takes nothing; what stands on its end is carried through the portal.
 */
@Tag("create")
class IPCreatePortalBeltsTest {
    private static final Item IRON = new Item(new Item.Properties()).named("minecraft:iron_ingot");

    /** A belt of three running north, its last segment at the given position; turning so items move north. */
    private static BeltBlockEntity beltEndingAt(ServerLevel level, BlockPos end) {
        BeltPart[] parts = {BeltPart.END, BeltPart.MIDDLE, BeltPart.START};
        for (int i = 0; i < 3; i++) {
            level.setBlock(end.relative(Direction.SOUTH, i), AllBlocks.BELT.getDefaultState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(BeltBlock.SLOPE, BeltSlope.HORIZONTAL).setValue(BeltBlock.PART, parts[i]), 3);
        }
        CreateScenes.tick(1);
        BeltBlockEntity controller = (BeltBlockEntity) level.getBlockEntity(end.relative(Direction.SOUTH, 2));
        controller.setSpeed(-48);
        return controller;
    }

    @Test
    void itemsGoOnToTheBeltBeyondThePortalAndWaitWhileItTakesNothing() {
        CreateScenes.portalPair(new BlockPos(40, 64, 10), new BlockPos(40, 64, -20));
        BeltBlockEntity near = beltEndingAt(CreateScenes.end(), new BlockPos(40, 65, 11));
        BeltBlockEntity far = beltEndingAt(CreateScenes.nether(), new BlockPos(40, 65, -23));
        TransportedItemStack sent = new TransportedItemStack(new ItemStack(IRON, 4));
        sent.beltPosition = 2.5f;
        near.getInventory().addItem(sent);

        CreateScenes.tick(12);
        // It ran on to the plane, half a block past the belt's end, and was handed over there.
        assertTrue(near.getInventory().getTransportedItems().isEmpty());
        TransportedItemStack arrived = far.getInventory().getTransportedItems().get(0);
        assertEquals(4, arrived.stack.getCount());
        assertTrue(arrived.beltPosition < 0.5f, "placed at the far plane, before the first segment's middle");

        // A far belt that stands still takes nothing: the next item waits at the plane.
        far.setSpeed(0);
        TransportedItemStack waiting = new TransportedItemStack(new ItemStack(IRON, 1));
        waiting.beltPosition = 3f;
        near.getInventory().addItem(waiting);
        CreateScenes.tick(20);
        assertEquals(3.5f, near.getInventory().getTransportedItems().get(0).beltPosition, 1e-4);
        assertEquals(1, far.getInventory().getTransportedItems().size());
    }

    @Test
    void whatStandsOnTheEndIsCarriedThroughThePortal() {
        CreateScenes.portalPair(new BlockPos(60, 64, 10), new BlockPos(60, 64, -20));
        BeltBlockEntity near = beltEndingAt(CreateScenes.end(), new BlockPos(60, 64, 11));
        assertNotNull(IPCreatePortalBelts.exit(near, true));
        assertNull(IPCreatePortalBelts.exit(near, false));
        TestMob mob = new TestMob(TestMob.TYPE, CreateScenes.end());
        mob.setPos(60.5, 64 + 13 / 16.0, 10.9);
        CreateScenes.end().addFreshEntity(mob);

        CreateScenes.tick(8);
        assertNull(CreateScenes.end().getEntity(mob.getUUID()));
        assertNotNull(CreateScenes.nether().getEntity(mob.getUUID()));
    }
}
