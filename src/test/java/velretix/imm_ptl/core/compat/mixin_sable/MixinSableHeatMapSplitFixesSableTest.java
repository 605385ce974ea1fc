package velretix.imm_ptl.core.compat.mixin_sable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;

/**
 * A ship whose deck is broken in the middle splits in two, with Sable loaded (own JVM); in the end,
 * whose plots no other test's ships take.
 */
@Tag("sable")
class MixinSableHeatMapSplitFixesSableTest {
    private final ServerLevel end = TestGame.get().server().getLevel(Level.END);

    /**
     * A stone deck of the length along x at z, assembled with its block rootAt first (the heat map's
     * root); its block cut is set to air on the plot at the console and two ticks run (the fused
     * step skips a tick another test already stepped). The deck's ship, then the ships made since.
     */
    private List<ServerSubLevel> deckCutAt(int z, int length, int rootAt, int cut) {
        List<BlockPos> blocks = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            BlockPos pos = new BlockPos(-6100 + (i + rootAt) % length, 63, z);
            end.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
            blocks.add(pos);
        }
        ServerSubLevel ship = SubLevelAssemblyHelper.assembleBlocks(end, blocks.get(0), blocks, BoundingBox3i.from(blocks));
        List<ServerSubLevel> before = TestShips.container(end).getAllSubLevels();
        BoundingBox3ic box = ship.getPlot().getBoundingBox();
        TestGame.run("/execute in minecraft:the_end run setblock " + (box.minX() + cut) + " " + box.minY() + " " + box.minZ() + " minecraft:air", "tick 2");
        List<ServerSubLevel> ships = new ArrayList<>(List.of(ship));
        TestShips.container(end).getAllSubLevels().stream().filter(s -> !before.contains(s)).forEach(ships::add);
        return ships;
    }

    private static double blocks(ServerSubLevel ship) {
        return ship.getMassTracker().getMass();
    }

    @Test
    void breakingTheMiddleOfADeckLeavesTwoShips() {
        List<ServerSubLevel> ships = deckCutAt(-6100, 5, 0, 2);
        assertEquals(2, ships.size());
        assertEquals(2, blocks(ships.get(0)));
        assertEquals(2, blocks(ships.get(1)));
    }

    @Test
    void whenTheRootIsBrokenTheLargerPieceStaysAndKeepsItsSolidCount() throws ReflectiveOperationException {
        List<ServerSubLevel> ships = deckCutAt(-6110, 6, 2, 2);
        assertEquals(2, ships.size());
        assertEquals(3, blocks(ships.get(0)));
        assertEquals(2, blocks(ships.get(1)));
        Field solidCount = SubLevelHeatMapManager.class.getDeclaredField("solidCount");
        solidCount.setAccessible(true);
        assertEquals(3, solidCount.getInt(ships.get(0).getHeatMapManager()));
    }
}
