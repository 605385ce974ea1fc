/*
 * Gives every entity its portal collision state (IEEntity): the portals its box reaches through
 * are looked up at the start of each tick, and the active collision box is the box cut at their
 * planes.
 */
package velretix.imm_ptl.core.mixin.common.collision;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.collision.PortalCollisionHandler;
import velretix.imm_ptl.core.ducks.IEEntity;

@Mixin(Entity.class)
public abstract class MixinEntity implements IEEntity {
    @Shadow
    private Level level;

    @Unique
    @Nullable
    private PortalCollisionHandler ip_portalCollisionHandler;

    @Inject(method = "tick", at = @At("HEAD"))
    private void ip_updateCollidingPortals(CallbackInfo ci) {
        ip_portalCollisionHandler = PortalCollisionHandler.update((Entity) (Object) this);
    }

    @Override
    @Nullable
    public PortalCollisionHandler ip_getPortalCollisionHandler() {
        return ip_portalCollisionHandler;
    }

    @Override
    @Nullable
    public AABB ip_getActiveCollisionBox(AABB box) {
        return ip_portalCollisionHandler == null ? box : ip_portalCollisionHandler.clipToThisSide(box);
    }

    @Override
    public void ip_setWorld(Level level) {
        this.level = level;
    }
}
