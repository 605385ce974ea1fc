// Stand-in for Offroad's BoreheadBearingBlockEntity: a turning bearing whose bore head mines the
// blocks in front of it, a square of radius 1 at depth 1 to 2 along its facing. Each tick it turns,
// the solid, breakable blocks there (in the world, where the bearing's ship puts them) are handed to
// the multi-mining manager.
package dev.ryanhcode.offroad.content.blocks.borehead_bearing;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.ryanhcode.offroad.handlers.server.MultiMiningServerManager;
import dev.ryanhcode.offroad.handlers.server.MultiMiningSupplier;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.util.LevelAccelerator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

public class BoreheadBearingBlockEntity extends KineticBlockEntity implements MultiMiningSupplier {
    public static final BlockEntityType<BoreheadBearingBlockEntity> TYPE = new BlockEntityType<>("offroad:borehead_bearing");

    public BoreheadBearingBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    public void tick() {
        super.tick();
        if (level != null && !level.isClientSide && getSpeed() != 0) {
            updateMiningBlocks();
        }
    }

    @Override
    public float getMiningSpeed() {
        return Math.abs(getSpeed()) / 16;
    }

    public void updateMiningBlocks() {
        Direction facing = getBlockState().getValue(BlockStateProperties.FACING);
        SubLevel ship = Sable.HELPER.getContaining(level, worldPosition);
        LevelAccelerator accelerator = new LevelAccelerator(level);
        Direction.Axis axis = facing.getAxis();
        for (int depth = 1; depth <= 2; depth++) {
            for (int a = -1; a <= 1; a++) {
                for (int b = -1; b <= 1; b++) {
                    BlockPos local = worldPosition.relative(facing, depth).offset(
                        axis == Direction.Axis.X ? 0 : a, axis == Direction.Axis.Y ? 0 : axis == Direction.Axis.X ? a : b,
                        axis == Direction.Axis.Z ? 0 : b);
                    BlockPos pos = ship == null ? local
                        : BlockPos.containing(ship.logicalPose().transformPosition(Vec3.atCenterOf(local)));
                    BlockState state = accelerator.getBlockState(pos);
                    if (state.getDestroySpeed(level, pos) >= 0 && !state.getCollisionShape(level, pos).isEmpty()) {
                        MultiMiningServerManager.addOrRefreshPos(level, pos, this);
                    }
                }
            }
        }
    }
}
