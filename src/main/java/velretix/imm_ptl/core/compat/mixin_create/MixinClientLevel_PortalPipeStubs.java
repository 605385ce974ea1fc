/*
 * Hooks the client level's block-update notice so every changed position reaches
 * IPPortalPieceWalk.onBlockChanged, along with its old state, new state and update flags.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.portal_pieces.IPPortalPieceWalk;

// Forwards client-side block updates to the portal piece walk.
@Mixin(ClientLevel.class)
public abstract class MixinClientLevel_PortalPipeStubs {
	/**
	 * HEAD runs the walk before the rest of sendBlockUpdated. The callback is never cancelled, so
	 * the stock update still happens afterwards.
	 */
	@Inject(method = "sendBlockUpdated", at = @At("HEAD"))
	private void ip$pipeStubs(
		BlockPos pos, BlockState oldState, BlockState newState, int flags, CallbackInfo ci
	) {
		// The double cast is needed because the mixin class is not declared as a subtype of
		// ClientLevel.
		IPPortalPieceWalk.onBlockChanged(
			(ClientLevel) (Object) this, pos, oldState, newState, flags
		);
	}
}
