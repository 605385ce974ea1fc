/*
 * Tests Create shafts joined through portals on the server, their phase on the client, and shaft
 * placement at a portal. The shaft and motor helpers place a block with flags 3 and return its
 * block entity. Most cases build portals with CreateScenes, tick a few times and read speeds. Some
 * cast a shaft's block entity to IPPortalShaftEnd to read the capacity, stress and portal-driven
 * flag seen across the portal. The placement cases go through a BlockPlaceContext, a posted
 * UseItemOnBlockEvent and a player's game mode. They end by checking that a shaft used on an
 * ordinary block is placed as usual.
 */
package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;

import java.lang.ref.WeakReference;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * Shafts on both sides of a portal: the turning one drives the other at the portal's speed sign,
 * each side carries the other's capacity and stress, a line driving itself through portals stops,
 * a shaft turning against the other side breaks,
 * and a shaft placed against the portal takes the axis through it.
 */
@Tag("create")
class IPCreatePortalShaftsTest {
    private static KineticBlockEntity shaft(ServerLevel level, BlockPos pos) {
        // Always along z, the line that passes through the portals these scenes place at fixed z.
        level.setBlock(pos, AllBlocks.SHAFT.getDefaultState().setValue(RotatedPillarKineticBlock.AXIS, Direction.Axis.Z), 3);
        return (KineticBlockEntity) level.getBlockEntity(pos);
    }

    private static CreativeMotorBlockEntity motor(ServerLevel level, BlockPos pos, Direction facing) {
        level.setBlock(pos, AllBlocks.CREATIVE_MOTOR.getDefaultState().setValue(CreativeMotorBlock.FACING, facing), 3);
        return (CreativeMotorBlockEntity) level.getBlockEntity(pos);
    }

    @Test
    void aTurningShaftDrivesTheFarOneAndTheySharePowerAndLoad() {
        // Fixed values make the sums exact: the motor supplies 256 and each shaft costs 4.
        BlockStressValues.CAPACITIES.put(AllBlocks.CREATIVE_MOTOR.get(), 256.0);
        BlockStressValues.IMPACTS.put(AllBlocks.SHAFT.get(), 4.0);
        CreateScenes.portalPair(new BlockPos(80, 64, 10), new BlockPos(80, 64, -20));
        // Two shafts just beyond the far portal at z -20, one just before the near portal at z 10,
        // and a motor behind it facing north.
        KineticBlockEntity farEnd = shaft(CreateScenes.nether(), new BlockPos(80, 65, -21));
        KineticBlockEntity farNext = shaft(CreateScenes.nether(), new BlockPos(80, 65, -22));
        KineticBlockEntity near = shaft(CreateScenes.end(), new BlockPos(80, 65, 11));
        motor(CreateScenes.end(), new BlockPos(80, 65, 12), Direction.NORTH);

        CreateScenes.tick(4);
        // The three shafts turn at 16, with the same sign on both sides of this portal pair.
        assertEquals(16, near.getSpeed());
        assertEquals(16, farEnd.getSpeed());
        assertEquals(16, farNext.getSpeed());
        // The far side runs on the near motor's 256 SU and adds its two shafts' 8 SU to the near
        // shaft's 4; both sides see 12 SU of stress.
        IPPortalShaftEnd far = (IPPortalShaftEnd) farEnd;
        assertEquals(256, far.ip$getNetworkCapacity());
        assertEquals(12, far.ip$getNetworkStress());
        assertEquals(12, ((IPPortalShaftEnd) near).ip$getNetworkStress());
        // The far end reports that its motion comes through the portal.
        assertTrue(far.ip$isPortalDriven());
    }

    @Test
    void aLineThatDrivesItselfThroughTwoPortalsIsStopped() {
        // Two portals within the End: a line going north through the first comes out at z = -21,
        // goes north through the second and comes out at z = 13, just south of where it started.
        CreateScenes.portal(CreateScenes.end(), new BlockPos(160, 64, 10), new BlockPos(160, 64, -20), Level.END, 1);
        // Each portal is given twice with the two positions swapped, one entry per direction.
        CreateScenes.portal(CreateScenes.end(), new BlockPos(160, 64, -20), new BlockPos(160, 64, 10), Level.END, -1);
        CreateScenes.portal(CreateScenes.end(), new BlockPos(160, 64, -25), new BlockPos(160, 64, 14), Level.END, 1);
        CreateScenes.portal(CreateScenes.end(), new BlockPos(160, 64, 14), new BlockPos(160, 64, -25), Level.END, -1);
        // start sits before the first portal, and through comes out beyond it at z -21. Shafts
        // from -22 to -24 lead to the second portal at -25, and back is where the line comes out
        // at 13.
        KineticBlockEntity start = shaft(CreateScenes.end(), new BlockPos(160, 65, 11));
        KineticBlockEntity through = shaft(CreateScenes.end(), new BlockPos(160, 65, -21));
        for (int z = -22; z >= -24; z--) {
            shaft(CreateScenes.end(), new BlockPos(160, 65, z));
        }
        KineticBlockEntity back = shaft(CreateScenes.end(), new BlockPos(160, 65, 13));
        // The motor at z 12 sits between back and start, facing north, so the drive runs the whole
        // way round.
        motor(CreateScenes.end(), new BlockPos(160, 65, 12), Direction.NORTH);
        CreateScenes.tick(4);
        // back turning at 16 shows the drive passed both portals.
        assertEquals(16, back.getSpeed());

        // A shaft in the motor's place closes the loop: the line would turn itself for ever.
        shaft(CreateScenes.end(), new BlockPos(160, 65, 12));
        // With the motor replaced, nothing feeds the loop: the three checked shafts read 0, and
        // the one beyond the first portal no longer counts as portal driven.
        CreateScenes.tick(4);
        assertEquals(0, through.getSpeed());
        assertEquals(0, back.getSpeed());
        assertEquals(0, start.getSpeed());
        assertFalse(((IPPortalShaftEnd) through).ip$isPortalDriven());
    }

    @Test
    void aNetworksPhaseShiftTurnsItsShaftsOnTheClientByTheirSpeed() {
        CreateScenes.server();
        ClientLevel client = Minecraft.getInstance().level;
        // Two shafts in their default state, side by side on the client.
        client.setBlock(new BlockPos(140, 65, 40), AllBlocks.SHAFT.getDefaultState(), 3);
        client.setBlock(new BlockPos(141, 65, 40), AllBlocks.SHAFT.getDefaultState(), 3);
        KineticBlockEntity root = (KineticBlockEntity) client.getBlockEntity(new BlockPos(140, 65, 40));
        KineticBlockEntity slower = (KineticBlockEntity) client.getBlockEntity(new BlockPos(141, 65, 40));
        // Network 7 is set by hand on both, so the shift keyed by network 7 reaches each; root
        // turns at 32 and slower at 16.
        root.network = 7L;
        root.setSpeed(32);
        slower.network = 7L;
        slower.setSpeed(16);
        // One shift of 40 for network 7 in this dimension, with root, held weakly, as its
        // reference shaft.
        IPCreatePortalShaftPhase.update(Map.of(new IPCreatePortalShaftPhase.Key(client.dimension(), 7L),
            new IPCreatePortalShaftPhase.Shift(40, new WeakReference<>(root))));

        assertEquals(40, root.getRotationAngleOffset(Direction.Axis.X));
        // slower gets 40 × 16 / 32 = 20: the shift scales with each shaft's speed over the root's.
        assertEquals(20, slower.getRotationAngleOffset(Direction.Axis.X));
        // The raw offset without the shift stays 0, so the 20 comes from the phase shift alone.
        assertEquals(0, IPCreatePortalShaftPhase.rawAngleOffset(slower, Direction.Axis.X));
        // An empty map removes the shift, and root's offset returns to 0.
        IPCreatePortalShaftPhase.update(Map.of());
        assertEquals(0, root.getRotationAngleOffset(Direction.Axis.X));
    }

    @Test
    void aShaftTurningAgainstTheOtherSideBreaks() {
        CreateScenes.portalPair(new BlockPos(100, 64, 10), new BlockPos(100, 64, -20));
        shaft(CreateScenes.nether(), new BlockPos(100, 65, -21));
        // The far motor, facing south, turns its shaft at -8 from behind while the near motor
        // drives the near shaft.
        motor(CreateScenes.nether(), new BlockPos(100, 65, -22), Direction.SOUTH).setGeneratedSpeed(-8);
        shaft(CreateScenes.end(), new BlockPos(100, 65, 11));
        motor(CreateScenes.end(), new BlockPos(100, 65, 12), Direction.NORTH);

        CreateScenes.tick(4);
        // After four ticks the far shaft is gone and the near one still stands.
        assertTrue(CreateScenes.nether().getBlockState(new BlockPos(100, 65, -21)).isAir());
        assertEquals(AllBlocks.SHAFT.get(), CreateScenes.end().getBlockState(new BlockPos(100, 65, 11)).getBlock());
    }

    @Test
    void aShaftPlacedAgainstThePortalRunsThroughIt() {
        // The piece kinds, registered at start (IPCreatePortalPieces.init).
        assertEquals("create:shaft", IPCreatePortalEnds.SHAFT.id());
        CreateScenes.portalPair(new BlockPos(120, 64, 10), new BlockPos(120, 64, -20));
        // A far shaft already waits beyond the far portal at z -21.
        shaft(CreateScenes.nether(), new BlockPos(120, 65, -21));

        // A context with no player at z 11, right in front of the portal, facing up: the shaft
        // still comes out along Z, where elsewhere it gets Y.
        BlockPlaceContext onTheGround = new BlockPlaceContext(CreateScenes.end(), null, new BlockPos(120, 65, 11), Direction.UP);
        assertEquals(Direction.Axis.Z, AllBlocks.SHAFT.get().getStateForPlacement(onTheGround).getValue(RotatedPillarKineticBlock.AXIS));
        // A shaft used on the portal block itself goes in front of it, along the portal's normal.
        ServerPlayer player = CreateScenes.server().getPlayerList().getPlayers().get(0);
        // The hit is on the south face of the portal block at z 10, near that face.
        UseItemOnBlockEvent use = new UseItemOnBlockEvent(CreateScenes.end(), player, InteractionHand.MAIN_HAND,
            new ItemStack(new BlockItem(AllBlocks.SHAFT.get(), new Item.Properties())),
            new BlockHitResult(new Vec3(120.5, 65.5, 10.9), Direction.SOUTH, new BlockPos(120, 65, 10), false));
        NeoForge.EVENT_BUS.post(use);
        // The event reports SUCCESS, and the shaft stands at z 11 along Z.
        assertEquals(ItemInteractionResult.SUCCESS, use.getCancellationResult());
        assertEquals(Direction.Axis.Z, CreateScenes.end().getBlockState(new BlockPos(120, 65, 11)).getValue(RotatedPillarKineticBlock.AXIS));
                // Three blocks further from the portal, the same upward placement gives the usual
                // Y axis.
                BlockPlaceContext elsewhere = new BlockPlaceContext(CreateScenes.end(), null, new BlockPos(120, 65, 14), Direction.UP);
        assertEquals(Direction.Axis.Y, AllBlocks.SHAFT.get().getStateForPlacement(elsewhere).getValue(RotatedPillarKineticBlock.AXIS));
    }

    @Test
    void createsShaftItemUsedOnThePortalByAPlayerRunsThroughIt() {
        CreateScenes.portalPair(new BlockPos(200, 64, 10), new BlockPos(200, 64, -20));
        shaft(CreateScenes.nether(), new BlockPos(200, 65, -21));
        ServerPlayer player = CreateScenes.server().getPlayerList().getPlayers().get(0);
        // Create's own shaft item, looked up by id and used through the player's game mode as a
        // click would.
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("create:shaft")));

        assertEquals(InteractionResult.SUCCESS, player.gameMode.useItemOn(player, CreateScenes.end(), stack, InteractionHand.MAIN_HAND,
            new BlockHitResult(new Vec3(200.5, 65.5, 10.9), Direction.SOUTH, new BlockPos(200, 65, 10), false)));
        assertEquals(Direction.Axis.Z, CreateScenes.end().getBlockState(new BlockPos(200, 65, 11)).getValue(RotatedPillarKineticBlock.AXIS));
    }

    @Test
    void aShaftUsedOnABlockThatIsNoPortalIsPlacedByTheItem() {
        ServerPlayer player = CreateScenes.server().getPlayerList().getPlayers().get(0);
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("create:shaft")));
        Level level = player.level();
        // A creative motor with no portal near it, whose top face is clicked.
        level.setBlock(new BlockPos(230, 64, 10), AllBlocks.CREATIVE_MOTOR.getDefaultState(), 3);

        assertEquals(InteractionResult.SUCCESS, player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
            new BlockHitResult(new Vec3(230.5, 65, 10.5), Direction.UP, new BlockPos(230, 64, 10), false)));
        // The shaft goes on top of the motor at y 65.
        assertEquals(AllBlocks.SHAFT.get(), level.getBlockState(new BlockPos(230, 65, 10)).getBlock());
    }
}
