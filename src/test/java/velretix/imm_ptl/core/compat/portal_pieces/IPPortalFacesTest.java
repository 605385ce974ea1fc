/*
 * Tests portal pieces in two ways. The first test spawns a 2 x 3 overworld portal into the nether
 * and registers a piece kind that matches stone. It checks that a block face on the portal's plane
 * opens onto the far side, where the search returns that kind, while faces beside the portal or
 * turned away from it open onto nothing. The second test builds a ship with TestShips and checks
 * that a block in its plot gets the ship's frame and a face centre posed with the ship, while a
 * block at the same offset outside any plot gets no frame.
 */
package velretix.imm_ptl.core.compat.portal_pieces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.portal.Portal;

/**
 * Portal pieces: a block face against a portal opens onto the far cell, where the registered kind
 * of piece is found; a block on a ship gets the ship's frame.
 */
class IPPortalFacesTest {
    private final ServerLevel overworld = TestGame.get().server().overworld();
    private final ServerLevel nether = TestGame.get().server().getLevel(Level.NETHER);

    @Test
    void aFaceOnAPortalPlaneFindsTheFarPieceThroughIt() {
        // A 2 x 3 portal in the plane z = 300, facing +z, to the nether at (0, 80, 0).
        Portal portal = new Portal(Portal.ENTITY_TYPE, overworld);
        // Centred at x = 1 and 2 wide along x, the portal covers x 0 to 2; 3 tall about y = 101.5,
        // it covers y 100 to 103.
        portal.setOriginPos(new Vec3(1, 101.5, 300));
        portal.setOrientation(new Vec3(1, 0, 0), new Vec3(0, 1, 0));
        portal.setSize(2, 3);
        portal.setDestDim(Level.NETHER);
        portal.setDestination(new Vec3(0, 80, 0));
        overworld.addFreshEntity(portal);
        // Any stone block state counts as this kind.
        IPPortalPieceKind stone = IPPortalPieceKind.register("test_stone", 7,
            (level, pos, state, side) -> state.getBlock() == Blocks.STONE);
        // The cell centre (0.5, 101.5, 300.5) moved by the portal's offset (-1, -21.5, -300) is
        // (-0.5, 80, 0.5); one cell across its north face is (-1, 80, -1).
        nether.setBlock(new BlockPos(-1, 80, -1), Blocks.STONE.defaultBlockState(), 3);

        IPPortalFaces.Opening opening = IPPortalFaces.opening(portal, null,
            IPPortalFaces.face(null, new BlockPos(0, 101, 300), Direction.NORTH));
        assertNotNull(opening);
        // The callback returns the kind found at each far cell, or null where none is registered.
        IPPortalPieceKind found = IPPortalFaces.far(opening,
            (frame, farPos, farSide, gap, plane) -> IPPortalPieceKind.at(nether, farPos, farSide) == IPPortalPieceKind.NONE
                ? null : IPPortalPieceKind.at(nether, farPos, farSide));
        assertSame(stone, found);

        // A face beside the portal, or one facing away from it, opens onto nothing.
        assertNull(IPPortalFaces.opening(portal, null, IPPortalFaces.face(null, new BlockPos(5, 101, 300), Direction.NORTH)));
        assertNull(IPPortalFaces.opening(portal, null, IPPortalFaces.face(null, new BlockPos(0, 101, 299), Direction.SOUTH)));
        portal.discard();
    }

    @Test
    void aBlockOnAShipHasTheShipsFrame() {
        ServerSubLevel ship = TestShips.ship(overworld, 100_010, new Vec3(10, 70, 20));
        // x = plot chunk * 16 + 1 puts this block inside the ship's plot.
        BlockPos onShip = new BlockPos(100_010 * 16 + 1, 65, 2);

        IPPortalFrame frame = IPPortalShipFrames.frameAt(overworld, onShip);
        assertEquals(ship.getUniqueId(), frame.ship());
        IPPortalFaces.Face face = IPPortalFaces.face(frame, onShip, Direction.UP);
        // The UP face centre is given where the posed ship sits in the world, not at the plot's
        // coordinates.
        assertEquals(new Vec3(11.5, 72, 22.5), face.centre());
        // The same local offset outside any plot has no ship frame.
        assertNull(IPPortalShipFrames.frameAt(overworld, new BlockPos(1, 65, 2)));
    }
}
