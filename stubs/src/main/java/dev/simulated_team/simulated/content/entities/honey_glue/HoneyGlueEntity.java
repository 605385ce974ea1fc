// Stand-in for Simulated's HoneyGlueEntity: a glued box of blocks, as an entity with that box.
package dev.simulated_team.simulated.content.entities.honey_glue;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class HoneyGlueEntity extends Entity {
    public static final EntityType<HoneyGlueEntity> TYPE = EntityType.Builder.<HoneyGlueEntity>of(HoneyGlueEntity::new, MobCategory.MISC)
        .sized(1.0F, 1.0F).build("simulated:honey_glue");

    public HoneyGlueEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public HoneyGlueEntity(Level level, AABB box) {
        super(TYPE, level);
        setBoundsAndSync(box);
    }

    public void setBoundsAndSync(AABB box) {
        setPos(box.getCenter().x, box.minY, box.getCenter().z);
        setBoundingBox(box);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
