package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackBlockEntity;
import com.simibubi.create.content.trains.track.TrackShape;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.portal.Portal;

/**
 * Tracks at a portal: a straight track beside it becomes a portal track bound to the track beyond,
 * lets go while the portal's scale keeps trains out and binds again after, and runs straight once
 * the portal is gone; a portal within one dimension adds its edge to the table.
 */
@Tag("create")
class IPCreatePortalTracksTest {
    private static void track(ServerLevel level, BlockPos pos) {
        level.setBlock(pos, AllBlocks.TRACK.getDefaultState().setValue(TrackBlock.SHAPE, TrackShape.ZO), 3);
    }

    private static Pair<?, ?> bound(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof TrackBlockEntity track ? track.boundLocation : null;
    }

    @Test
    void aTrackBesideAPortalIsBoundThroughItUntilThePortalGoes() {
        Portal portal = CreateScenes.portalPair(new BlockPos(140, 64, 10), new BlockPos(140, 64, -20));
        BlockPos near = new BlockPos(140, 64, 11);
        BlockPos far = new BlockPos(140, 64, -21);
        track(CreateScenes.nether(), far);
        track(CreateScenes.end(), near);
        CreateScenes.tick(3);
        assertEquals(TrackShape.asPortal(Direction.NORTH), CreateScenes.end().getBlockState(near).getValue(TrackBlock.SHAPE));
        assertEquals(TrackShape.asPortal(Direction.SOUTH), CreateScenes.nether().getBlockState(far).getValue(TrackBlock.SHAPE));
        assertEquals(Pair.of(Level.NETHER, far), bound(CreateScenes.end(), near));
        assertEquals(Pair.of(Level.END, near), bound(CreateScenes.nether(), far));

        // At scale 2 a block no longer meets a block beyond: both wait; back at 1 they bind again.
        portal.setScaling(2);
        assertNull(bound(CreateScenes.end(), near));
        assertNull(bound(CreateScenes.nether(), far));
        portal.setScaling(1);
        assertEquals(Pair.of(Level.NETHER, far), bound(CreateScenes.end(), near));

        // The far track is broken: the near one waits, keeping its shape, and binds a new one.
        CreateScenes.nether().setBlock(far, Blocks.AIR.defaultBlockState(), 3);
        assertNull(bound(CreateScenes.end(), near));
        assertEquals(TrackShape.asPortal(Direction.NORTH), CreateScenes.end().getBlockState(near).getValue(TrackBlock.SHAPE));
        track(CreateScenes.nether(), far);
        CreateScenes.tick(3);
        assertEquals(Pair.of(Level.NETHER, far), bound(CreateScenes.end(), near));

        // The portal blocks go: the near track runs straight, the far one waits.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = 0; dy <= 2; dy++) {
                CreateScenes.end().setBlock(new BlockPos(139 + dx + 1, 64 + dy, 10), Blocks.AIR.defaultBlockState(), 3);
            }
        }
        assertEquals(TrackShape.ZO, CreateScenes.end().getBlockState(near).getValue(TrackBlock.SHAPE));
        assertNull(bound(CreateScenes.nether(), far));
    }

    @Test
    void aPortalLitBesideStraightTracksBindsThem() {
        BlockPos near = new BlockPos(180, 64, 11);
        BlockPos far = new BlockPos(180, 64, -21);
        track(CreateScenes.nether(), far);
        track(CreateScenes.end(), near);
        CreateScenes.tick(2);
        assertEquals(TrackShape.ZO, CreateScenes.end().getBlockState(near).getValue(TrackBlock.SHAPE));
        CreateScenes.portalPair(new BlockPos(180, 64, 10), new BlockPos(180, 64, -20));
        CreateScenes.tick(3);
        assertEquals(Pair.of(Level.NETHER, far), bound(CreateScenes.end(), near));
    }

    @Test
    void aPortalWithinOneDimensionAddsItsEdge() {
        int before = IPCreatePortalEdges.version();
        CreateScenes.portal(CreateScenes.end(), new BlockPos(160, 64, 10), new BlockPos(160, 64, -20), Level.END, 1);
        CreateScenes.portal(CreateScenes.end(), new BlockPos(160, 64, -20), new BlockPos(160, 64, 10), Level.END, -1);
        track(CreateScenes.end(), new BlockPos(160, 64, -21));
        track(CreateScenes.end(), new BlockPos(160, 64, 11));
        CreateScenes.tick(3);

        TrackNodeLocation nearSide = new TrackNodeLocation(new Vec3(160.5, 64, 11)).in(Level.END);
        TrackNodeLocation farSide = new TrackNodeLocation(new Vec3(160.5, 64, -20)).in(Level.END);
        assertTrue(IPCreatePortalEdges.isLink(farSide, nearSide));
        assertTrue(IPCreatePortalEdges.faces().contains(nearSide));
        assertTrue(IPCreatePortalEdges.version() > before);

        // A new edge goes to the player's client with the next tick: the client takes the table.
        int added = IPCreatePortalEdges.version();
        TrackNodeLocation other = new TrackNodeLocation(new Vec3(160.5, 70, 11)).in(Level.END);
        IPCreatePortalEdges.add(nearSide, other);
        assertEquals(added + 1, IPCreatePortalEdges.version());
        CreateScenes.tick(1);
        assertEquals(added + 2, IPCreatePortalEdges.version());
        assertTrue(IPCreatePortalEdges.isLink(other, nearSide));
    }
}
