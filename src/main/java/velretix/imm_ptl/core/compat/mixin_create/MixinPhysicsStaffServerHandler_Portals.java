/*
 * Tells IPPhysicsStaffPortals when a physics staff drag ends, so the grab recorded for it across
 * portals goes with it; a re-issued drag of the same ship keeps its plot anchor (dragAnchor), and
 * the handler's tick finds the dragging player in the world the drag is made from (dragPlayer).
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_integration.IPPhysicsStaffPortals;

@Mixin(value = PhysicsStaffServerHandler.class, remap = false)
public class MixinPhysicsStaffServerHandler_Portals {
    @Shadow
    @Final
    private Map<UUID, PhysicsStaffServerHandler.DragSession> draggingSessions;

    @Shadow
    @Final
    private ServerLevel level;

    @ModifyVariable(method = "drag", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private Vector3dc ip_keepAnchor(Vector3dc anchor, UUID player, UUID ship) {
        return IPPhysicsStaffPortals.dragAnchor((PhysicsStaffServerHandler) (Object) this, player, ship, anchor);
    }

    @WrapOperation(method = "tick", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/server/level/ServerLevel;getPlayerByUUID(Ljava/util/UUID;)Lnet/minecraft/world/entity/player/Player;"))
    private Player ip_dragPlayer(ServerLevel self, UUID player, Operation<Player> original) {
        PhysicsStaffServerHandler.DragSession session = draggingSessions.get(player);
        Player own = original.call(self, player);
        return session instanceof IPPhysicsStaffDragSessionAccessor drag
            ? IPPhysicsStaffPortals.dragPlayer(level, player, drag.ip_getSubLevel().getUniqueId(), own) : own;
    }

    /** Before the session goes: the ship it dragged is still known. */
    @Inject(method = "stopDragging", at = @At("HEAD"))
    private void ip_onDragRemoved(UUID player, CallbackInfo ci) {
        if (draggingSessions.get(player) instanceof IPPhysicsStaffDragSessionAccessor drag) {
            IPPhysicsStaffPortals.onDragRemoved(player, drag.ip_getSubLevel().getUniqueId());
        }
    }
}
