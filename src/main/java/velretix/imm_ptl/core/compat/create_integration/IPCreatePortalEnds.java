/*
 * declares four portal piece kinds for Create blocks, each registered when the class loads with a
 * name, a number and a test on the level, position, state and side. a track matches when its shape
 * is the portal shape for a horizontal side, a pipe when it can have flow that way, a rotating
 * block when it has a shaft that way, and a belt when its start or end opens that way. init has no
 * body, and calling it only makes sure the class is loaded.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltPart;
import com.simibubi.create.content.kinetics.belt.BeltSlope;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import velretix.imm_ptl.core.compat.portal_pieces.IPPortalPieceKind;

// the Create blocks that can end at a portal, each with the test whether it faces a given side
public final class IPCreatePortalEnds {

    // a track whose shape is the portal shape for a horizontal side
    public static final IPPortalPieceKind TRACK = IPPortalPieceKind.register(
        "create:track",
        100,
        (level, pos, state, side) -> state.getBlock() instanceof TrackBlock
            && side.getAxis().isHorizontal()
            && state.getValue(TrackBlock.SHAPE) == TrackShape.asPortal(side)
    );

    // a pipe that can have flow toward the side
    public static final IPPortalPieceKind PIPE = IPPortalPieceKind.register(
        "create:pipe",
        200,
        (level, pos, state, side) -> {
            // a position without pipe behaviour gives null, and so never counts as a pipe end
            FluidTransportBehaviour behaviour = FluidPropagator.getPipe(level, pos);
            return behaviour != null && behaviour.canHaveFlowToward(state, side);
        }
    );

    // a rotating block with a shaft toward the side
    public static final IPPortalPieceKind SHAFT = IPPortalPieceKind.register(
        "create:shaft",
        300,
        (level, pos, state, side) -> {
            Block block = state.getBlock();
            return block instanceof IRotate rotating
                && rotating.hasShaftTowards(level, pos, state, side);
        }
    );

    // a belt end facing the side
    public static final IPPortalPieceKind BELT = IPPortalPieceKind.register(
        "create:belt",
        400,
        (level, pos, state, side) -> isBeltEndFacing(state, side)
    );

    private IPCreatePortalEnds() {
    }

    static void init() {
        // loading the class registers the piece kinds
    }

    /**
     * a horizontal or sloped belt whose start or end opens toward the given horizontal side
     */
    public static boolean isBeltEndFacing(BlockState state, Direction side) {
        // only belt blocks qualify, and only for north, south, east or west
        if (!AllBlocks.BELT.has(state) || side.getAxis().isVertical()) {
            return false;
        }
        BeltSlope slope = state.getValue(BeltBlock.SLOPE);
        // vertical and sideways belts never end at a portal
        if (slope == BeltSlope.VERTICAL || slope == BeltSlope.SIDEWAYS) {
            return false;
        }
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        BeltPart part = state.getValue(BeltBlock.PART);
        // for a belt facing NORTH, the END part opens toward NORTH and the START part toward
        // SOUTH; every other part gives false
        return part == BeltPart.END ? side == facing : part == BeltPart.START && side == facing.getOpposite();
    }
}
