// Stand-in for Let It Walk's WalkerCoreBlockEntity: the core block of a walker, with its legs.
package dev.letitwalk.content;

import java.util.ArrayList;
import java.util.List;

import dev.letitwalk.walker.LegRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class WalkerCoreBlockEntity extends BlockEntity {
    public static final BlockEntityType<WalkerCoreBlockEntity> TYPE = new BlockEntityType<>("letitwalk:walker_core");

    public final List<LegRuntime> legs = new ArrayList<>();

    public WalkerCoreBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }
}
