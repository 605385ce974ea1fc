// Stand-in for Create's CarriageContraptionEntity: a train carriage's moving blocks.
package com.simibubi.create.content.trains.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class CarriageContraptionEntity extends Entity {
    public static final EntityType<CarriageContraptionEntity> TYPE = EntityType.Builder.<CarriageContraptionEntity>of(CarriageContraptionEntity::new, MobCategory.MISC)
        .sized(1.0F, 1.0F).build("create:carriage_contraption");

    public CarriageContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
