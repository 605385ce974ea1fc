/*
 * Overrides the server's noBlocksAround check so that a player standing on contraption blocks that
 * exist only in a projection, or behind a portal, is not treated as floating. It only ever turns a
 * true result into false. It first checks straddle projections mapped into the entity's level,
 * then contraptions found behind the portals the entity is colliding with.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.collision.PortalCollisionHandler;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleCut;
import velretix.imm_ptl.core.ducks.IEEntity;

// Standing on the far half of a straddled or far-mounted contraption,
// the server sees noBlocksAround() because there are no solid blocks in the server world at those coordinates.
@Mixin(ServerGamePacketListenerImpl.class)
public class MixinServerGamePacketListener_StraddleFloating {
    
    @Inject(method = "noBlocksAround", at = @At("RETURN"), cancellable = true, require = 0)
    private void ip_farHalfIsGround(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // applies when AABB inflate(1.0) overlaps with far half of a straddled contraption, return false
        if (!cir.getReturnValueZ()) {
            // A false result already means ground was found, so it is kept as is.
            return;
        }
        // The bounding box is inflated by 1.0 in both tests, so a projection within one block of
        // the entity on any side counts as ground.
        for (IPStraddleCut.Projection projection : IPStraddleCut.projectionsInto(entity.level())) {
            if (projection.mappedBounds().intersects(entity.getBoundingBox().inflate(1.0))) {
                cir.setReturnValue(false);
                return;
            }
        }
        
        // applies when there is a far-mounted contraption behind a colliding portal
        PortalCollisionHandler collisionHandler = ((IEEntity) entity).ip_getPortalCollisionHandler();
        // With no collision handler, or no collision entry, the portal check is skipped; otherwise
        // it passes when behindPortals returns anything.
        if (collisionHandler != null && collisionHandler.hasCollisionEntry()
            && !IPStraddleCut.behindPortals(
                entity.level(),
                collisionHandler.getCollidingPortals(),
                entity.getBoundingBox().inflate(1.0)
            ).isEmpty()
        ) {
            cir.setReturnValue(false);
        }
    }
    
}
