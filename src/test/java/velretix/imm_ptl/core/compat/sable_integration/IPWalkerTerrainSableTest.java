package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.letitwalk.content.WalkerCoreBlockEntity;
import dev.letitwalk.walker.LegRuntime;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddle;
import velretix.imm_ptl.core.portal.Portal;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * A Let It Walk walker sees through a portal it walks up to: the terrain its legs are placed on
 * is the far world past the portal's plane, in the game started with Sable.
 */
@Tag("sable")
class IPWalkerTerrainSableTest {
    private final MinecraftServer server = TestGame.get().server();
    private final ServerLevel overworld = server.overworld();
    private final ServerLevel nether = server.getLevel(Level.NETHER);

    @Test
    void pointsPastAPortalInFrontOfTheWalkerAreAnsweredByTheFarWorld() {
        IPStraddle.setEnabled(server, true);
        TestShips.container(nether);
        int plotChunk = (25_001 + 60) * 4;
        for (BlockPos pos : BlockPos.betweenClosed(plotChunk * 16, 64, 0, plotChunk * 16 + 3, 67, 3)) {
            overworld.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        ServerSubLevel hull = TestShips.ship(overworld, plotChunk, new Vec3(8000, 100, 8000));
        WalkerCoreBlockEntity core = new WalkerCoreBlockEntity(new BlockPos(plotChunk * 16 + 1, 65, 1), Blocks.STONE.defaultBlockState());
        core.setLevel(overworld);
        // a leg whose segment ship is gone is skipped
        LegRuntime leg = new LegRuntime();
        leg.built.segments.add(UUID.randomUUID());
        core.legs.add(leg);
        // a portal 2 blocks past the hull, facing it, into the nether, turning a quarter
        Portal portal = new Portal(Portal.ENTITY_TYPE, overworld);
        portal.setOriginPos(new Vec3(8006, 102, 8002));
        portal.setOrientation(new Vec3(0, 0, 1), new Vec3(0, 1, 0));
        portal.setSize(8, 8);
        portal.setDestDim(Level.NETHER);
        portal.setDestination(new Vec3(500, 80, 8000));
        portal.setRotation(DQuaternion.rotationByDegrees(new Vec3(0, 1, 0), 90));
        overworld.addFreshEntity(portal);

        IPWalkerTerrain.begin(core, hull);
        try {
            Object[] past = IPPortalTerrain.atPoint(overworld, new Vec3(8008, 102, 8002), (level, p) -> new Object[] {level, p});
            assertSame(nether, past[0]);
            // 2 blocks through along +x come out 2 blocks along -z from the destination
            Vec3 mapped = (Vec3) past[1];
            assertTrue(mapped.distanceTo(new Vec3(500, 80, 7998)) < 1e-6, "mapped to " + mapped);
            assertSame(overworld, IPPortalTerrain.atPoint(overworld, new Vec3(8005, 102, 8002), (level, p) -> level));
        } finally {
            IPWalkerTerrain.end();
        }
        assertSame(overworld, IPPortalTerrain.atPoint(overworld, new Vec3(8008, 102, 8002), (level, p) -> level));
        IPStraddle.setEnabled(server, false);
    }
}
