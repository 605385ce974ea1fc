// Stand-in for Create's BlockBreakingKineticBlockEntity: a turning block that breaks the block at its
// breaking position. Each server tick while it turns, the crack grows by |speed| / 16 stages over the
// block's destroy time (at least one stage), the stage is shown to players, and at stage 10 the
// block is broken; air and unbreakable blocks reset the crack.
package com.simibubi.create.content.kinetics.base;

import java.util.concurrent.atomic.AtomicInteger;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.neoforge.mixinhelper.compatibility.create.block_breakers.SubLevelBlockBreakingUtility;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class BlockBreakingKineticBlockEntity extends KineticBlockEntity {
    private static final AtomicInteger NEXT_BREAKER_ID = new AtomicInteger();

    protected int breakerId = -NEXT_BREAKER_ID.incrementAndGet();
    protected BlockPos breakingPos;
    protected float destroyProgress;

    protected BlockBreakingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The block this one breaks. */
    protected abstract BlockPos getBreakingPos();

    /**
     * The block in front of this one. On a Sable ship, the one in the world at its front, as Sable's
     * support for breakers on ships finds it.
     */
    protected BlockPos inFront(Direction facing) {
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
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide || getSpeed() == 0) {
            return;
        }
        breakingPos = getBreakingPos();
        BlockState state = level.getBlockState(breakingPos);
        float hardness = state.getDestroySpeed(level, breakingPos);
        if (!canBreak(state, hardness)) {
            if (destroyProgress > 0) {
                destroyProgress = 0;
                level.destroyBlockProgress(breakerId, breakingPos, -1);
            }
            return;
        }
        destroyProgress += Math.max(1, Math.abs(getSpeed()) / 16 / Math.max(hardness, 1));
        if (destroyProgress >= 10) {
            onBlockBroken(state);
            destroyProgress = 0;
            level.destroyBlockProgress(breakerId, breakingPos, -1);
            return;
        }
        level.destroyBlockProgress(breakerId, breakingPos, (int) destroyProgress);
    }

    public boolean canBreak(BlockState state, float hardness) {
        return !state.isAir() && hardness >= 0;
    }

    /** Breaks the block at the breaking position, with its drops. */
    public void onBlockBroken(BlockState state) {
        level.destroyBlock(breakingPos, true);
    }

    /** Clears a crack still shown; run when the block entity goes away. */
    public void invalidate() {
        if (destroyProgress > 0 && breakingPos != null) {
            destroyProgress = 0;
            level.destroyBlockProgress(breakerId, breakingPos, -1);
        }
    }

    @Override
    public void setRemoved() {
        invalidate();
        super.setRemoved();
    }
}
