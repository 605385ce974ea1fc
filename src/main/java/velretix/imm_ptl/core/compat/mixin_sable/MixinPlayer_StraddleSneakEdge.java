/*
 * Makes the vanilla sneak edge back-off work in the yaw frame of a ship half seen through a
 * portal. Three injections on maybeBackOffFromEdge share ip_edgeFrame. At the head, the horizontal
 * movement is rotated into the ship frame. Each canFallAtLeast probe is rotated back to world
 * axes. At the return, the result is rotated back and the frame is cleared. When no frame is set,
 * all three pass values through untouched.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.Sable;

import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleCut;

@Mixin(Player.class)
public abstract class MixinPlayer_StraddleSneakEdge {
    
    /**
     * Non-null only between the head and the return of one maybeBackOffFromEdge call on this
     * player.
     */
    @Unique
    private Quaterniond ip_edgeFrame;
    
    @ModifyVariable(
        method = "maybeBackOffFromEdge", at = @At("HEAD"), argsOnly = true, require = 0
    )
    private Vec3 ip_toFarHalfFrame(Vec3 movement, Vec3 original, MoverType moverType) {
        // Cleared first so that a frame left over from an earlier call cannot rotate this one.
        ip_edgeFrame = null;
        
        Player self = (Player) (Object) this;
        
        // A player already tracked by a sub-level gets the plain vanilla back-off with no frame.
        if (Sable.HELPER.getTrackingSubLevel(self) != null) {
            return movement;
        }
        
        IPStraddleCut.Projection projection = IPStraddleCut.farHalfNear(self);
        if (projection == null) {
            return movement;
        }
        
        // turn the horizontal movement into the yaw frame of the ship half seen through the portal
        double yaw = projection.map().mapOrientation(projection.ship().lastPose().orientation())
            .getEulerAnglesYXZ(new Vector3d()).y;
        // A rotation about Y only, so the vertical component is carried through untouched. For
        // example, with a yaw of 90 degrees, world movement (0, 0, -1) becomes local (1, 0, 0)
        // through transformInverse.
        ip_edgeFrame = new Quaterniond().rotateY(yaw);
        Vector3d local = ip_edgeFrame.transformInverse(new Vector3d(
            movement.x, 0, movement.z
        ));
        
        return new Vec3(local.x, movement.y, local.z);
    }
    
    @WrapOperation(
        method = "maybeBackOffFromEdge",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;canFallAtLeast(DDF)Z"
        ),
        require = 0
    )
    private boolean ip_probeInWorld(Player player, double x, double z, float distance, Operation<Boolean> original) {
        if (ip_edgeFrame == null) {
            return original.call(player, x, z, distance);
        }
        
        // The probe offsets are built from the local movement, so they are rotated back onto world
        // x and z before the world is tested.
        Vector3d world = ip_edgeFrame.transform(new Vector3d(x, 0, z));
        
        return original.call(player, world.x, world.z, distance);
    }
    
    @ModifyReturnValue(
        method = "maybeBackOffFromEdge", at = @At("RETURN"), require = 0
    )
    private Vec3 ip_backToWorld(Vec3 movement) {
        if (ip_edgeFrame == null) {
            return movement;
        }
        
        // This undoes the head rotation. It is cleared after use so that a later call without a
        // projection sees no frame.
        Vector3d world = ip_edgeFrame.transform(new Vector3d(movement.x, 0, movement.z));
        ip_edgeFrame = null;
        
        return new Vec3(world.x, movement.y, world.z);
    }
}
