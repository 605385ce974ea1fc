/*
 * Joins the client's physics staff to IPPhysicsStaffPortalsClient: its use picks across portals
 * and straddles and grabs the ship found there, a started drag is recorded with the portals it
 * goes through, and each tick carries the drag after a moved ship and decides when it is lost.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffClientHandler;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_integration.IPPhysicsStaffPortalsClient;

@Mixin(value = PhysicsStaffClientHandler.class, remap = false)
public class MixinPhysicsStaffClientHandler_Portals {
    /**
     * The client's current drag, handed to the helper when a drag starts and read when each tick
     * checks whether the drag is lost.
     */
    @Shadow
    private PhysicsStaffClientHandler.ClientDragSession dragSession;

    @WrapOperation(method = "use", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;pick(DFZ)Lnet/minecraft/world/phys/HitResult;"))
    private HitResult ip_pick(LocalPlayer player, double range, float partialTick, boolean fluids, Operation<HitResult> original) {
        // Create's own pick runs first and its hit goes to the helper, which may return a hit
        // found through a portal instead.
        return IPPhysicsStaffPortalsClient.pick(player, original.call(player, range, partialTick, fluids));
    }

    @ModifyVariable(method = "use", at = @At("STORE"))
    private ClientSubLevel ip_pickedShip(ClientSubLevel own) {
        // Each ship stored to a local in use passes through the helper, so the ship picked across
        // a portal replaces the one found here.
        return IPPhysicsStaffPortalsClient.pickedShip(own);
    }

    @Inject(method = "use", at = @At("TAIL"))
    private void ip_afterItemUsed(LocalPlayer player, CallbackInfo ci) {
        // Runs after use has picked and grabbed, letting the helper settle what that use did.
        IPPhysicsStaffPortalsClient.afterItemUsed();
    }

    @Inject(method = "startDragging", at = @At("TAIL"))
    private void ip_onDragStarted(LocalPlayer player, ClientSubLevel ship, Vec3 plotPoint, CallbackInfo ci) {
        // At TAIL, so the helper sees dragSession as startDragging left it, together with the ship
        // and player.
        IPPhysicsStaffPortalsClient.onDragStarted(dragSession, ship, player);
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void ip_tick(CallbackInfo ci) {
        // At HEAD, so a ship moved through a portal has its drag carried before the handler's own
        // tick checks it.
        IPPhysicsStaffPortalsClient.tick((PhysicsStaffClientHandler) (Object) this);
    }

    @ModifyExpressionValue(method = "tick", at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/sublevel/SubLevel;isRemoved()Z"))
    private boolean ip_isDragLost(boolean removed) {
        // The handler's removed check becomes the helper's verdict, given the dragged sub-level
        // and Create's own removed flag, so a ship that only crossed a portal need not end the
        // drag.
        return IPPhysicsStaffPortalsClient.isDragLost(dragSession.dragSubLevel(), removed);
    }
}
