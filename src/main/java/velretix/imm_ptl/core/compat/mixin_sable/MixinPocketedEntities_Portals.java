/*
 * Keeps portal entities out of the pocketed-entity storage. Portals are refused at capture. A
 * portal that still comes back during restore is given to IPShipPortalPocketCases.onUnpackedPortal
 * instead of being returned to the host. After each restore, afterUnpacking runs on the target
 * level and sub-level.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalPocketCases;
import velretix.imm_ptl.core.portal.Portal;

@Mixin(targets = "com.misterblusky9.pocket.pocket.PocketedEntities", remap = false)
public class MixinPocketedEntities_Portals {
    
    @Inject(method = "isCapturable", at = @At("HEAD"), cancellable = true, require = 0)
    private static void ip_portalsStayOut(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Any other entity returns without a value being set, so the host's own capture test
        // decides.
        if (entity instanceof Portal) {
            cir.setReturnValue(false);
        }
    }
    
    @WrapOperation(
        method = "restore",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/EntityType;" +
                "loadEntityRecursive(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/world/level/Level;" +
                "Ljava/util/function/Function;)Lnet/minecraft/world/entity/Entity;"
        ),
        require = 0
    )
    private static Entity ip_dropUnpackedPortals(
        CompoundTag tag, Level level, Function<Entity, Entity> onLoad, Operation<Entity> original
    ) {
        // The entity is fully loaded by the original call first; only the result is checked for
        // being a Portal.
        Entity entity = original.call(tag, level, onLoad);
        
        if (entity instanceof Portal portal) {
            IPShipPortalPocketCases.onUnpackedPortal(portal);
            // The portal is withheld from the host by returning null, which is the value the load
            // call gives when nothing was loaded.
            return null;
        }
        
        return entity;
    }
    
    @Inject(method = "restore", at = @At("RETURN"), require = 0)
    private static void ip_clearDroppedPortalBlocks(
        ServerLevel level, ServerSubLevel subLevel, CompoundTag source, CallbackInfoReturnable<Integer> cir
    ) {
        // RETURN matches every return point of restore, so this runs after early exits as well.
        IPShipPortalPocketCases.afterUnpacking(level, subLevel);
    }
}
