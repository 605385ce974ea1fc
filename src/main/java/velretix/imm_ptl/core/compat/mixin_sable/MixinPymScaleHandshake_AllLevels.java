/*
 * Widens the sub-level list the targeted handshake tick iterates so that it covers every client
 * level loaded by ClientWorldLoader, not only the container it asked. The container's own list is
 * copied, and each other level's sub-levels are appended. Before the loader is initialized, the
 * host's list is returned untouched.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.ClientWorldLoader;

@Mixin(targets = "com.misterblusky9.pym.internal.client.ScaleHandshake", remap = false)
public class MixinPymScaleHandshake_AllLevels {
    
    @WrapOperation(
        method = "tick",
        at = @At(
            value = "INVOKE",
            target = "Ldev/ryanhcode/sable/api/sublevel/SubLevelContainer;" +
                "getAllSubLevels()Ljava/util/List;"
        ),
        require = 0
    )
    private static List<? extends SubLevel> ip_shipsOfEveryLevel(
        SubLevelContainer container, Operation<List<? extends SubLevel>> original
    ) {
        List<? extends SubLevel> own = original.call(container);
        
        // Until the loader is initialized, its client worlds are not consulted.
        if (!ClientWorldLoader.getIsInitialized()) {
            return own;
        }
        
        // Copied into a new list so that the container's own list is never modified.
        List<SubLevel> all = new ArrayList<>(own);
        
        for (ClientLevel level : ClientWorldLoader.getClientWorlds()) {
            ClientSubLevelContainer other = SubLevelContainer.getContainer(level);
            
            // The container itself is skipped so its ships are not added twice, and so are levels
            // with no container. For example, 2 own ships plus 3 in another dimension gives a list
            // of 5.
            if (other != null && other != container) {
                all.addAll(other.getAllSubLevels());
            }
        }
        
        return all;
    }
}
