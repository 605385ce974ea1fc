// Stand-in for Create's SeatEntity: the entity a rider of a seat block sits on, and how far a
// rider sits above or below the usual height.
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class SeatEntity extends Entity {
    protected SeatEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** Create lowers or raises only some small mobs; every rider here sits at the usual height. */
    public static double getCustomEntitySeatOffset(Entity entity) {
        return 0;
    }
}
