/*
 * Wraps the entity lookup in the floor-list request handler. It tries the sender's level first,
 * then every other server level, and returns the first elevator contraption it finds.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * If the requested entity is not an elevator in the sender's level, looks for it in
 * every other level.
 */
@Mixin(targets = "com.simibubi.create.content.contraptions.elevator.ElevatorFloorListPacket$RequestFloorList", remap = false)
public class MixinRequestFloorList_AnyDimension {

    /**
     * require = 1 makes loading fail if this lookup is not found in handle.
     */
    @WrapOperation(
        method = "handle(Lnet/minecraft/server/level/ServerPlayer;)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;getEntity(I)Lnet/minecraft/world/entity/Entity;"
        ),
        require = 1
    )
    private Entity ip_anyDimension(
        Level level, int id, Operation<Entity> original,
        ServerPlayer sender
    ) {
        Entity own = original.call(level, id);
        // An elevator in the sender's own level wins, and no other level is searched.
        if (isElevator(own)) {
            return own;
        }
        for (ServerLevel other : sender.server.getAllLevels()) {
            // The sender's level is skipped because it was already searched above.
            if (other == level) {
                continue;
            }
            // Entity ids are looked up separately in each level, so the same id can name unrelated
            // entities. Only an elevator is accepted, and the order of getAllLevels decides which
            // one wins if several match.
            Entity there = other.getEntity(id);
            if (isElevator(there)) {
                return there;
            }
        }
        // When no level has an elevator with this id, the original result is returned unchanged,
        // even if it is null or not an elevator.
        return own;
    }

    /**
     * The instanceof test is false for null, so a missing entity is never an elevator.
     */
    private static boolean isElevator(Entity entity) {
        return entity instanceof AbstractContraptionEntity ace
            && ace.getContraption() instanceof com.simibubi.create.content.contraptions.elevator.ElevatorContraption;
    }
}
