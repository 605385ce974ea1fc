/*
 * Lets the pilot-input client tick measure range and read the controls' block entity in a level
 * other than the one it was handed. ip_pilotRange wraps the squared-distance call in onClientTick,
 * and ip_controlsState wraps the block-entity lookup in status(). Both read state kept outside
 * this class: the active controls position in IPPilotInputAccessor, and the controls' level from
 * IPWalkerPilotClient. With require = 0, either wrap is skipped without error when its target call
 * is not found.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.letitwalk.client.PilotInput;
import dev.ryanhcode.sable.ActiveSableCompanion;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.sable_integration.IPWalkerPilotClient;

@Mixin(value = PilotInput.class, remap = false)
public class MixinPilotInput_Portals {
    @WrapOperation(
        method = "onClientTick",
        at = @At(
            value = "INVOKE",
            target = "Ldev/ryanhcode/sable/ActiveSableCompanion;distanceSquaredWithSubLevels(" +
                "Lnet/minecraft/world/level/Level;Lnet/minecraft/core/Position;Lnet/minecraft/core/Position;)D"
        ),
        require = 0
    )
    private static double ip_pilotRange(
        ActiveSableCompanion helper, Level level, Position player, Position controls, Operation<Double> original
    ) {
        // A null active position means there are no controls to redirect, so the host's own
        // distance is returned unchanged.
        BlockPos active = IPPilotInputAccessor.ip_getActive();
        
        if (active == null) {
            return original.call(helper, level, player, controls);
        }
        
        // Passes ip_setActive so distanceSquared can update the stored active position. The lambda
        // keeps the original helper bound, which lets distanceSquared run the original measurement
        // with whatever level and positions it picks.
        return IPWalkerPilotClient.distanceSquared(
            level, player, active, IPPilotInputAccessor::ip_setActive,
            (in, a, b) -> original.call(helper, in, a, b)
        );
    }
    
    @WrapOperation(
        method = "status()Ldev/letitwalk/network/PilotStatusPayload;",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/ClientLevel;getBlockEntity(Lnet/minecraft/core/BlockPos;)" +
                "Lnet/minecraft/world/level/block/entity/BlockEntity;"
        ),
        require = 0
    )
    private static BlockEntity ip_controlsState(ClientLevel level, BlockPos pos, Operation<BlockEntity> original) {
        Level controlsLevel = IPWalkerPilotClient.controlsLevel(level, pos);
        
        // A null or non-client result fails the pattern match, and so does a result equal to the
        // given level. In all of these cases the lookup runs on the level the host passed in.
        return controlsLevel instanceof ClientLevel in && in != level
            ? original.call(in, pos)
            : original.call(level, pos);
    }
}
