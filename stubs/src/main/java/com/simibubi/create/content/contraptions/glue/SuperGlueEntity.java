// Stand-in for Create's SuperGlueEntity: a glued box of blocks, as an entity with that box.
package com.simibubi.create.content.contraptions.glue;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * The glued box is never written to or read from saved data in this stub, unlike Create, which
 * stores the box with the entity.
 */
public class SuperGlueEntity extends Entity {
    public static final EntityType<SuperGlueEntity> TYPE = EntityType.Builder.<SuperGlueEntity>of(SuperGlueEntity::new, MobCategory.MISC)
        .sized(1.0F, 1.0F).build("create:super_glue");

    public SuperGlueEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public SuperGlueEntity(Level level, AABB box) {
        super(TYPE, level);
        setPos(box.getCenter().x, box.minY, box.getCenter().z);
        setBoundingBox(box);
    }

    @Override
    protected AABB makeBoundingBox() {
        AABB box = getBoundingBox();
        return box == null ? super.makeBoundingBox() : box.move(position().subtract(box.getCenter().x, box.minY, box.getCenter().z));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
