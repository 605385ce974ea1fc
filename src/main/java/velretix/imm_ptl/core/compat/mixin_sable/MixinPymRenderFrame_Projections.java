/*
 * Wraps the targeted mayBeVisible test so that a ship is never culled while IPStraddleRender
 * reports it as being drawn through a portal. The original result is kept whenever it is already
 * true, the sub-level is null, or no projection applies. Only the override case returns true, and
 * it logs once per ship UUID.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRender;

@Mixin(targets = "com.misterblusky9.pym.api.client.RenderFrame", remap = false)
public class MixinPymRenderFrame_Projections {
    
    @Unique
    private static final Logger ip_LOGGER = LogUtils.getLogger();
    /**
     * Entries are never removed, so each ship ID is logged at most once while the class is loaded.
     */
    @Unique
    private static final Set<UUID> ip_logged = new HashSet<>();
    
    @WrapMethod(method = "mayBeVisible", require = 0)
    private static boolean ip_keepProjections(SubLevel subLevel, Operation<Boolean> original) {
        boolean visible = original.call(subLevel);
        
        // Null is returned as the original decided, before any call is made on it.
        if (visible || subLevel == null) {
            return visible;
        }
        
        if (!IPStraddleRender.isProjecting(subLevel)) {
            return visible;
        }
        
        if (ip_logged.add(subLevel.getUniqueId())) {
            ip_LOGGER.info(
                "[IPStraddle] Pym's ship culling would have hidden ship {} drawn through a portal " +
                    "(it tests the ship where it is, not where it is drawn); drawn anyway",
                subLevel.getUniqueId()
            );
        }
        
        // This overrides the host's false answer for a ship that is being projected.
        return true;
    }
}
