// Stand-in for Create's DrillBlockEntity: breaks the block in front of the drill. On a Sable ship,
// the block is the one in the world at the drill's tip, as Sable's drill support finds it.
package com.simibubi.create.content.kinetics.drill;

import com.simibubi.create.content.kinetics.base.BlockBreakingKineticBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.neoforge.mixinhelper.compatibility.create.block_breakers.SubLevelBlockBreakingUtility;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class DrillBlockEntity extends BlockBreakingKineticBlockEntity {
    public static final BlockEntityType<DrillBlockEntity> TYPE = new BlockEntityType<>("create:drill");

    public DrillBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    protected BlockPos getBreakingPos() {
        Direction facing = getBlockState().getValue(DrillBlock.FACING);
        BlockPos inFront = worldPosition.relative(facing);
        SubLevel ship = Sable.HELPER.getContaining(level, worldPosition);
        if (ship == null) {
            return inFront;
        }
        Pose3dc pose = ship.logicalPose();
        return SubLevelBlockBreakingUtility.findBreakingPos(
            (pos, state) -> canBreak(state, state.getDestroySpeed(level, pos)), ship, level,
            pose.transformNormal(Vec3.atLowerCornerOf(facing.getNormal())),
            pose.transformPosition(Vec3.atCenterOf(inFront)), inFront);
    }

    @Override
    public void onBlockBroken(BlockState state) {
        if (!optimiseCobbleGen(state)) {
            super.onBlockBroken(state);
        }
    }

    /**
     * Whether the block is one a fluid generator makes again at once, which is then only harvested;
     * the stand-in world has no fluid blocks, so none is.
     */
    public boolean optimiseCobbleGen(BlockState state) {
        return false;
    }
}
