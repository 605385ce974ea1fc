/*
 * Blocks moved into or out of a Sable ship take this mod's bound portal tracks with them: their
 * bindings are remembered before the move and set again, to the partners' new places, after it.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalTracks;

@Mixin(value = SubLevelAssemblyHelper.class, remap = false)
public abstract class MixinSableAssembly_PortalTracks {
    @Inject(method = "moveBlocks", at = @At("HEAD"))
    private static void ip$rememberPortalTracks(
        ServerLevel level, SubLevelAssemblyHelper.AssemblyTransform transform, Iterable<BlockPos> blocks, CallbackInfo ci
    ) {
        IPCreatePortalTracks.beforeBlocksMoved(level, blocks, transform::apply, level);
    }

    @Inject(method = "moveBlocks", at = @At("RETURN"))
    private static void ip$bindMovedPortalTracks(
        ServerLevel level, SubLevelAssemblyHelper.AssemblyTransform transform, Iterable<BlockPos> blocks, CallbackInfo ci
    ) {
        IPCreatePortalTracks.afterBlocksMoved();
    }
}
