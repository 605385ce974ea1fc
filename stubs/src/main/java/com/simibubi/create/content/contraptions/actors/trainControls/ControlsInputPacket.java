// Stand-in for Create's ControlsInputPacket: a client tells the server which buttons its player
// holds on the controls of a contraption (by the entity's id and the controls' local position).
// The server finds the contraption in the player's level and, when the player reaches the
// controls, records the input.
package com.simibubi.create.content.contraptions.actors.trainControls;

import java.util.Collection;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public record ControlsInputPacket(Collection<Integer> activatedButtons, boolean press, int contraptionEntityId,
                                  BlockPos controlsPos, boolean stopControlling) {
    /** How much farther than the block reach the controls may be (a driver sits beside them). */
    private static final double EXTRA = 16;

    public void handle(ServerPlayer player) {
        Entity entity = player.level().getEntity(contraptionEntityId);
        if (!(entity instanceof AbstractContraptionEntity contraption)) {
            return;
        }
        if (!canReach(contraption, player, controlsPos)) {
            return;
        }
        ControlsServerHandler.receivePressed(contraption.level(), contraption, controlsPos, player.getUUID(),
            activatedButtons, press);
    }

    private static boolean canReach(AbstractContraptionEntity contraption, Player player, BlockPos controlsPos) {
        double reach = player.blockInteractionRange() + EXTRA;
        return contraption.level() == player.level()
            && contraption.toGlobalVector(Vec3.atCenterOf(controlsPos), 0).distanceToSqr(player.getEyePosition()) < reach * reach;
    }
}
