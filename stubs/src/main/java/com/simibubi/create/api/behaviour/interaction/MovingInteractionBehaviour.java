// Stand-in for Create's MovingInteractionBehaviour: what a player's click on a block of a moving
// contraption does.
package com.simibubi.create.api.behaviour.interaction;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public abstract class MovingInteractionBehaviour {
    public abstract boolean handlePlayerInteraction(Player player, InteractionHand hand, BlockPos localPos,
                                                    AbstractContraptionEntity contraptionEntity);
}
