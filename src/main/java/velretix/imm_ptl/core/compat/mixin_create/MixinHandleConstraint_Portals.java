/*
 * Wraps three calls inside the handle constraint's physicsTick so that portal logic can change who
 * holds the handle, which ship a player stands on, and where the goal point lies. Each wrapper
 * runs the original call first and hands its result to IPHandlePortals, so the original result is
 * both the input and the fallback. All three use require = 0, so a target call that is absent
 * leaves physicsTick unchanged instead of failing to load. The shadowed player id is the only
 * constraint state read, and only the goal wrapper reads it.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.ryanhcode.sable.ActiveSableCompanion;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.Position;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes the handle constraint's holding player, standing ship and goal through IPHandlePortals.
 */
@Mixin(targets = "dev.simulated_team.simulated.content.blocks.handle.HandleBlockEntity$HandleConstraint", remap = false)
public class MixinHandleConstraint_Portals {

    /**
     * The constraint's player id, passed to mapGoal so IPHandlePortals knows whose goal is being
     * mapped.
     */
    @Shadow
    @Final
    private UUID playerId;

    @WrapOperation(
        method = "physicsTick",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getPlayerByUUID(Ljava/util/UUID;)Lnet/minecraft/world/entity/player/Player;"),
        require = 0
    )
    private Player ip_holdingPlayer(
        Level level, UUID player, Operation<Player> original,
        @Local(argsOnly = true) ServerSubLevel ship
    ) {
        // The original lookup result goes in as an argument, so holdingPlayer chooses between it
        // and any other player. The cast throws if the level handed to physicsTick is not a
        // ServerLevel.
        return velretix.imm_ptl.core.compat.sable_integration.IPHandlePortals.holdingPlayer(
            (ServerLevel) level, ship, player, original.call(level, player)
        );
    }

    @WrapOperation(
        method = "physicsTick",
        at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/ActiveSableCompanion;getTrackingSubLevel(Lnet/minecraft/world/entity/Entity;)Ldev/ryanhcode/sable/sublevel/SubLevel;"),
        require = 0
    )
    private SubLevel ip_standingShip(
        ActiveSableCompanion helper, Entity entity, Operation<SubLevel> original
    ) {
        SubLevel own = original.call(helper, entity);
        // Only players are routed through standingShip; any other entity keeps the sub-level its
        // own tracking lookup returned.
        return entity instanceof Player player
            ? velretix.imm_ptl.core.compat.sable_integration.IPHandlePortals.standingShip(player, own)
            : own;
    }

    @WrapOperation(
        method = "physicsTick",
        at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/companion/math/JOMLConversion;toJOML(Lnet/minecraft/core/Position;)Lorg/joml/Vector3d;"),
        require = 0
    )
    private Vector3d ip_mapGoal(
        Position goal, Operation<Vector3d> original,
        @Local(argsOnly = true) ServerSubLevel ship
    ) {
        // The vector is handed to mapGoal and then returned as is, so any mapping has to be
        // applied by changing this same Vector3d object in place.
        Vector3d mapped = original.call(goal);
        velretix.imm_ptl.core.compat.sable_integration.IPHandlePortals
            .mapGoal(playerId, ship, mapped);
        return mapped;
    }
}
