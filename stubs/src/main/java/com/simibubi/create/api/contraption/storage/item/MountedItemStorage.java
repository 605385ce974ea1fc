// Stand-in for Create's MountedItemStorage: an inventory carried on a contraption; a player's
// click on its block opens it.
package com.simibubi.create.api.contraption.storage.item;

import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public abstract class MountedItemStorage {
    /** Opens the storage for the player; whether it was opened. */
    public abstract boolean handleInteraction(ServerPlayer player, Contraption contraption, StructureBlockInfo info);
}
