/*
 * Makes the player's pose-fit and fall-edge checks respect portal collision. The pose check is
 * overwritten to test the box returned by the entity's active-collision-box accessor instead of
 * the full pose box. The fall check is post-processed: when vanilla allows the fall, any block
 * behind a portal inside the fall box below the feet turns the result into false.
 */
package velretix.imm_ptl.core.mixin.common.collision;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.collision.PortalCollisionHandler;
import velretix.imm_ptl.core.ducks.IEEntity;

@Mixin(value = Player.class, priority = 900)
public abstract class MixinPlayer_Collision {
    /**
     * @reason Check the pose's bounding box against the portal-aware active collision box
     */
    @Overwrite
    public boolean canPlayerFitWithinBlocksAndEntitiesWhen(Pose pose) {
        LivingEntity this_ = (LivingEntity) (Object) this;
        AABB aabb = this_.getDimensions(pose).makeBoundingBox(this_.position());
        // The pose box is handed to the portal-aware accessor, and the box it returns is the one
        // tested for collisions.
        AABB collisionAabb = ((IEEntity) this_).ip_getActiveCollisionBox(aabb);
        
        // A null active collision box is treated as fitting any pose.
        if (collisionAabb == null) {
            return true;
        }
        
        // Deflating by 1.0E-7 keeps surfaces that merely touch the box from counting as
        // collisions.
        return this_.level().noCollision(this_, collisionAabb.deflate(1.0E-7));
    }
    
    @Inject(method = "canFallAtLeast", at = @At("RETURN"), cancellable = true)
    private void ip_onCanFallAtLeast(double deltaX, double deltaZ, float fallDistance, CallbackInfoReturnable<Boolean> cir) {
        if (!cir.getReturnValueZ()) {
            return; // already impossible to fall even without portal collision
        }
        
        LivingEntity this_ = (LivingEntity) (Object) this;
        PortalCollisionHandler portalCollisionHandler = ((IEEntity) this_).ip_getPortalCollisionHandler();
        if (portalCollisionHandler == null) {
            return;
        }
        AABB aabb = this_.getBoundingBox();
        // The fall box is the footprint shifted by deltaX and deltaZ, spanning from the feet down
        // by fallDistance plus 1.0E-5; for example, minY 64 and fallDistance 0.6 give Y from about
        // 63.39999 to 64.
        AABB fallBox = new AABB(
            aabb.minX + deltaX,
            aabb.minY - fallDistance - 1.0E-5F,
            aabb.minZ + deltaZ,
            aabb.maxX + deltaX,
            aabb.minY,
            aabb.maxZ + deltaZ
        );
        // A block behind a portal within that box counts as support, so falling is reported as
        // impossible.
        boolean hasBlockBehindPortal = portalCollisionHandler.hasBlocksBehindPortal(this_, fallBox);
        if (hasBlockBehindPortal) {
            cir.setReturnValue(false);
        }
    }
}
