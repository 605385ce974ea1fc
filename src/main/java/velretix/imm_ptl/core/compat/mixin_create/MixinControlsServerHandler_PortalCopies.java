/*
 * Before Create ticks the held controls of a level, IPCreateTrainControls moves each onto the copy
 * of the carriage nearest its driver, so a driver keeps the controls across a portal.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.actors.trainControls.ControlsServerHandler;

import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreateTrainControls;

@Mixin(value = ControlsServerHandler.class, remap = false)
public abstract class MixinControlsServerHandler_PortalCopies {
    @Inject(method = "tick", at = @At("HEAD"))
    private static void ip$followTheDriver(LevelAccessor world, CallbackInfo ci) {
        IPCreateTrainControls.beforeTick(world);
    }
}
