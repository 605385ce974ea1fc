package velretix.imm_ptl.core.compat.sable_straddle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * With Sable, a sneaking player beside the far half of a ship seen through a portal turned by 45
 * degrees backs off from edges along that half's axes, not the world's.
 */
@Tag("sable")
class StraddleSneakEdgeSableTest {
    private static final Minecraft MINECRAFT = Minecraft.getInstance();

    /**
     * On a one-block-wide strip along world x, a move of 2 along it is split into the half's axes,
     * (1.414, ±1.414); each alone would leave the strip, so each shrinks by steps of 0.05 to 1.114,
     * and together they move the player 1.114 * sqrt 2 = 1.576 along the strip.
     */
    @Test
    void aSneakingPlayerBacksOffAlongTheFarHalfsAxes() {
        MINECRAFT.joinLocalServer(TestGame.get().player());
        ClientLevel overworld = MINECRAFT.level;
        ClientLevel nether = ClientWorldLoader.getWorld(Level.NETHER);
        TestShips.clientStraddle(nether, Level.OVERWORLD, 100_097, DQuaternion.rotationByDegrees(new Vec3(0, 1, 0), 45));
        for (int x = 195; x <= 205; x++) {
            overworld.setBlock(new BlockPos(x, 80, 0), Blocks.STONE.defaultBlockState(), 3);
        }
        LocalPlayer player = MINECRAFT.player;
        player.setPos(200, 81, 0.5);
        player.setOnGround(true);
        player.setShiftKeyDown(true);

        player.move(MoverType.SELF, new Vec3(2, 0, 0));
        player.setShiftKeyDown(false);
        assertEquals(201.5757, player.getX(), 1e-4);
        assertEquals(0.5, player.getZ(), 1e-6);
    }
}
