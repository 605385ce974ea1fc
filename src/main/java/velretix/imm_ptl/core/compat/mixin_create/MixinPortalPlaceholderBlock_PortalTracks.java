/*
 * A portal block set in the world lets the straight tracks on both sides of it (along its normal)
 * check on their next tick whether they now run into a portal.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalTracks;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

@Mixin(value = PortalPlaceholderBlock.class, remap = false)
public abstract class MixinPortalPlaceholderBlock_PortalTracks extends Block {
    private MixinPortalPlaceholderBlock_PortalTracks(Properties properties) {
        super(properties);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (level instanceof ServerLevel server && !oldState.is(state.getBlock())) {
            IPCreatePortalTracks.onPortalBlockPlaced(server, pos, state.getValue(PortalPlaceholderBlock.AXIS));
        }
    }
}
