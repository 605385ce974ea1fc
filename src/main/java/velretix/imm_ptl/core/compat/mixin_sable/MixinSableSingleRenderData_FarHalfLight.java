/*
 * Replaces the level passed to SingleBlockSubLevelWrapper.setup inside renderSingleBlock. While
 * IPStraddleRender is projecting, the block is set up against the client's current level instead
 * of the one it was given.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaSingleSubLevelRenderData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRender;

// While projecting, a single-block ship reads its lighting from the level being drawn
// instead of its own level.
@Mixin(value = VanillaSingleSubLevelRenderData.class, remap = false)
public class MixinSableSingleRenderData_FarHalfLight {
    
    /**
     * index 0 targets the ClientLevel parameter; when no projection is running, the argument
     * passes through unchanged.
     */
    @ModifyArg(
        method = "renderSingleBlock",
        at = @At(
            value = "INVOKE",
            target = "Ldev/ryanhcode/sable/sublevel/render/vanilla/SingleBlockSubLevelWrapper;setup(Lnet/minecraft/client/multiplayer/ClientLevel;DDDLnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)V"
        ),
        index = 0,
        require = 0
    )
    private ClientLevel ip_lightOfDrawnWorld(ClientLevel level) {
        if (IPStraddleRender.isProjecting()) {
            return Minecraft.getInstance().level;
        }
        return level;
    }
    
}
