// Stand-in for Create's GantryContraptionEntity: the moving blocks a gantry carriage carries.
package com.simibubi.create.content.contraptions.gantry;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

/**
 * This stub moves nothing, whereas Create's entity drives its carriage along a gantry shaft.
 */
public class GantryContraptionEntity extends AbstractContraptionEntity {
    public static final EntityType<GantryContraptionEntity> TYPE = EntityType.Builder.<GantryContraptionEntity>of(GantryContraptionEntity::new, MobCategory.MISC)
        .sized(1.0F, 1.0F).build("create:gantry_contraption");

    public GantryContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
