// Stand-in for Create: Pocket Sized's PocketedEntities: which entities a case takes with its ship
// (any but players), and bringing them back with the unpacked ship.
package com.misterblusky9.pocket.pocket;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public final class PocketedEntities {
    private PocketedEntities() {
    }

    public static boolean isCapturable(Entity entity) {
        return !(entity instanceof Player);
    }

    /** Loads the packed entities (saved at their plot positions) where the ship now is; how many came back. */
    public static int restore(ServerLevel level, ServerSubLevel subLevel, CompoundTag source) {
        ListTag entities = source.getList("entities", Tag.TAG_COMPOUND);
        int restored = 0;
        for (int i = 0; i < entities.size(); i++) {
            Entity entity = EntityType.loadEntityRecursive(entities.getCompound(i), level, loaded -> {
                loaded.setPos(subLevel.logicalPose().transformPosition(loaded.position()));
                return loaded;
            });
            if (entity != null && level.addFreshEntity(entity)) {
                restored++;
            }
        }
        return restored;
    }
}
