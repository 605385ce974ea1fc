/*
 * Swaps the packet sink that handleTicking uses for mining progress. When IPBoreheadPortals
 * reports the supplier position as far, packets go to the block viewers of the level instead of to
 * players tracking that position. Every other position keeps the original tracking sink. With
 * require = 0, a missing call leaves the method unchanged.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.offroad.handlers.server.MultiMiningServerManager;

import foundry.veil.api.network.VeilPacketManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Sends mining progress of far suppliers to the block's viewers instead of the supplier's trackers.
 */
@Mixin(value = MultiMiningServerManager.class, remap = false)
public abstract class MixinMultiMiningServerManager_Portals {

    @WrapOperation(
        method = "handleTicking",
        at = @At(
            value = "INVOKE",
            target = "Lfoundry/veil/api/network/VeilPacketManager;tracking(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;)Lfoundry/veil/api/network/VeilPacketManager$PacketSink;"
        ),
        require = 0
    )
    private VeilPacketManager.PacketSink ip_farBearingCracks(
        ServerLevel level, BlockPos supplier,
        Operation<VeilPacketManager.PacketSink> original
    ) {
        // isFarSupplier is checked first, and the original tracking call runs only when it is
        // false, so no tracking sink is ever built for a far supplier.
        return velretix.imm_ptl.core.compat.create_integration.IPBoreheadPortals
            .isFarSupplier(level, supplier)
            ? velretix.imm_ptl.core.compat.create_integration.IPBoreheadPortals.blockViewers(level)
            : original.call(level, supplier);
    }
}
