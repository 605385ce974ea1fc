// Stand-in for Create's ControlledContraptionEntity: the moving blocks a bearing or piston turns.
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class ControlledContraptionEntity extends AbstractContraptionEntity {
    public static final EntityType<ControlledContraptionEntity> TYPE = EntityType.Builder.<ControlledContraptionEntity>of(ControlledContraptionEntity::new, MobCategory.MISC)
        .sized(1.0F, 1.0F).build("create:contraption");

    public ControlledContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
