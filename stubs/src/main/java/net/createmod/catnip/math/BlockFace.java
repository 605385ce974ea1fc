// Stand-in for Catnip's BlockFace: one face of a block: the block and the direction the face looks.
package net.createmod.catnip.math;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockFace extends Pair<BlockPos, Direction> {
    public BlockFace(BlockPos pos, Direction face) {
        super(pos, face);
    }

    public BlockPos getPos() {
        return getFirst();
    }

    public Direction getFace() {
        return getSecond();
    }

    /** The block the face looks at. */
    public BlockPos getConnectedPos() {
        return getPos().relative(getFace());
    }

    /** The same face seen from the block it looks at. */
    public BlockFace getOpposite() {
        return new BlockFace(getConnectedPos(), getFace().getOpposite());
    }
}
