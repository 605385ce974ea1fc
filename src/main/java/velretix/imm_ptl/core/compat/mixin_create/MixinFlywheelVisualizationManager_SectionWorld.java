/*
 * Post-processes supportsVisualization. It acts only when the original answer was false,
 * IPFlywheelSectionWorld reports that it is deciding, and the level is a ClientLevel. It reads the
 * MANAGERS cache through IPLevelAttachedAccessor.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import dev.engine_room.flywheel.lib.util.LevelAttached;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPFlywheelSectionWorld;

// While IPFlywheelSectionWorld is deciding, a client level that already has a manager
// is reported as supporting visualization.
@Mixin(value = VisualizationManagerImpl.class, remap = false)
public class MixinFlywheelVisualizationManager_SectionWorld {
    @Shadow @Final private static LevelAttached<VisualizationManagerImpl> MANAGERS;
    
    /**
     * require and expect 0 let loading proceed if the method is not found.
     */
    @Inject(method = "supportsVisualization", at = @At("RETURN"), cancellable = true, require = 0, expect = 0)
    private static void ip_sectionWorld(LevelAccessor level, CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ() || !IPFlywheelSectionWorld.isDeciding()) return;
        if (!(level instanceof ClientLevel)) return;
        // getIfPresent only reads the cache and creates no manager; an existing entry is the sole
        // reason to answer true.
        boolean known = ((IPLevelAttachedAccessor) MANAGERS).ip_getCache().getIfPresent(level) != null;
        if (known) {
            cir.setReturnValue(true);
        }
    }
}
