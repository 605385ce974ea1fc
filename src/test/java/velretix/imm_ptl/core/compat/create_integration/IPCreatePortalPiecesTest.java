package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalPieceTargets;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalPieceWalk;

/**
 * A shaft, a pipe or a portal track that ends against a portal on the client gets its stub past the portal: the
 * scanners the client entry registered find it when the block is placed, and the far cell becomes
 * a piece target holding the stub's item.
 */
@Tag("create")
class IPCreatePortalPiecesTest {
    /** A 3 x 3 portal between the client's End at z 10 and its nether at z -20, around x; the End's side faces south. */
    private static ClientLevel clientPortalPair(int x) {
        CreateScenes.server();
        ClientLevel end = ClientWorldLoader.getWorld(Level.END);
        ClientLevel nether = ClientWorldLoader.getWorld(Level.NETHER);
        CreateScenes.portal(end, new BlockPos(x, 64, 10), new BlockPos(x, 64, -20), Level.NETHER, 1);
        CreateScenes.portal(nether, new BlockPos(x, 64, -20), new BlockPos(x, 64, 10), Level.END, -1);
        return end;
    }

    /** Places the block in front of the portal (the change reaches the walk), and draws a frame. */
    private static IPPortalPieceTargets.Piece farPieceAfterPlacing(int x, BlockState state) {
        ClientLevel end = clientPortalPair(x);
        end.setBlock(new BlockPos(x, 65, 11), state, 3);
        IPPortalPieceWalk.onPreGameRender(new IPGlobal.PreGameRenderEvent());
        return IPPortalPieceTargets.at(ClientWorldLoader.getWorld(Level.NETHER), new BlockPos(x, 65, -20));
    }

    @Test
    void aShaftAtAPortalGetsItsHalfBeyond() {
        IPPortalPieceTargets.Piece piece = farPieceAfterPlacing(400,
            AllBlocks.SHAFT.getDefaultState().setValue(RotatedPillarKineticBlock.AXIS, Direction.Axis.Z));
        assertNotNull(piece);
        assertEquals(AllBlocks.SHAFT.asItem(), piece.item());
    }

    @Test
    void aPipeOpeningOntoAPortalGetsItsStubBeyond() {
        IPPortalPieceTargets.Piece piece = farPieceAfterPlacing(420, AllBlocks.FLUID_PIPE.getDefaultState()
            .setValue(FluidPipeBlock.PROPERTY_BY_DIRECTION.get(Direction.NORTH), true)
            .setValue(FluidPipeBlock.PROPERTY_BY_DIRECTION.get(Direction.SOUTH), true));
        assertNotNull(piece);
        assertEquals(AllBlocks.FLUID_PIPE.asItem(), piece.item());
    }

    @Test
    void aPortalTrackGetsItsStubBeyond() {
        IPPortalPieceTargets.Piece piece = farPieceAfterPlacing(440,
            AllBlocks.TRACK.getDefaultState().setValue(TrackBlock.SHAPE, TrackShape.asPortal(Direction.NORTH)));
        assertNotNull(piece);
        assertEquals(AllBlocks.TRACK.asItem(), piece.item());
    }
}
