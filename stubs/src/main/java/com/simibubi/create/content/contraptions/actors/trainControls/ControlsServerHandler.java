// Stand-in for Create's ControlsServerHandler: the controls each player is holding, per level: the
// contraption driven, the controls' place on it, the buttons pressed. A context is dropped when its
// contraption is gone or no press came for a second. Create ticks it with each level.
package com.simibubi.create.content.contraptions.actors.trainControls;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.createmod.catnip.data.WorldAttached;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class ControlsServerHandler {
    private static final int TIMEOUT = 20;

    public static WorldAttached<Map<UUID, ControlsContext>> receivedInputs = new WorldAttached<>(level -> new HashMap<>());

    private ControlsServerHandler() {
    }

    public static void tick(LevelAccessor world) {
        for (Iterator<ControlsContext> iterator = receivedInputs.get(world).values().iterator(); iterator.hasNext(); ) {
            ControlsContext context = iterator.next();
            if (context.entity.isRemoved() || ++context.timeout > TIMEOUT) {
                iterator.remove();
            }
        }
    }

    public static void receivePressed(LevelAccessor world, AbstractContraptionEntity entity, BlockPos controlsPos,
                                      UUID uniqueID, Collection<Integer> pressed, boolean held) {
        ControlsContext context = receivedInputs.get(world).computeIfAbsent(uniqueID, id -> new ControlsContext(entity, controlsPos));
        context.activatedButtons = List.copyOf(pressed);
        context.timeout = held ? 0 : context.timeout;
    }

    /** What one player holds on one set of controls. */
    static class ControlsContext {
        Collection<Integer> activatedButtons = List.of();
        AbstractContraptionEntity entity;
        BlockPos controlsLocalPos;
        int timeout;

        ControlsContext(AbstractContraptionEntity entity, BlockPos controlsPos) {
            this.entity = entity;
            this.controlsLocalPos = controlsPos;
        }
    }
}
