/*
 * Wraps the entity lookup in the client handler of ElevatorFloorListPacket. The id is tried in a
 * fixed order: the level Create asked, then the player's current client level, then every other
 * loaded client world. The first result that is an elevator contraption wins.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.elevator.ElevatorContraption;
import com.simibubi.create.content.contraptions.elevator.ElevatorFloorListPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.ClientWorldLoader;

// When the elevator is not found in the packet's level, it is looked up in the other
// loaded client levels.
@Mixin(value = ElevatorFloorListPacket.class, remap = false)
public class MixinElevatorFloorListPacket_Portals {
    @WrapOperation(method = "handle(Lnet/minecraft/client/player/LocalPlayer;)V", at = @At(
        value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;getEntity(I)Lnet/minecraft/world/entity/Entity;"
    ))
    private Entity ip$anyDimension(ClientLevel level, int id, Operation<Entity> original) {
        Entity own = original.call(level, id);
        if (isElevator(own)) {
            return own;
        }
        // The player's current level is tried before the full world list; it is skipped when it is
        // the level already asked.
        ClientLevel packetLevel = Minecraft.getInstance().level;
        if (packetLevel != null && packetLevel != level && isElevator(packetLevel.getEntity(id))) {
            return packetLevel.getEntity(id);
        }
        for (ClientLevel other : ClientWorldLoader.getClientWorlds()) {
            if (other != level && isElevator(other.getEntity(id))) {
                return other.getEntity(id);
            }
        }
        // Nothing matched, so the original result, possibly null or not an elevator, goes back to
        // Create's own handling.
        return own;
    }

    /**
     * A null entity fails the instanceof test, so missing ids never count as elevators.
     */
    private static boolean isElevator(Entity entity) {
        return entity instanceof AbstractContraptionEntity ace
            && ace.getContraption() instanceof ElevatorContraption;
    }
}
