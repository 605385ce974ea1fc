// Stand-in for the ragdoll mod's part block: a block that holds a ragdoll part block entity.
package dev.leo.sableplayerragdoll.physics;

import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block giving each placed position a part block entity, a torso until setPart.
 */
public class RagdollPartBlock extends Block implements EntityBlock {
    public static final Block INSTANCE = new RagdollPartBlock().named("sable_player_ragdoll:ragdoll_part");

    private RagdollPartBlock() {
        super(BlockBehaviour.Properties.of());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RagdollPartBlockEntity(pos, state);
    }
}
