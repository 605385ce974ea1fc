// Stand-in for the ragdoll mod's seat entity: what a player in a ragdoll rides.
package dev.leo.sableplayerragdoll.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

/**
 * Zero-size seat entity a ragdolled player rides, with no extra saved data.
 */
public class RagdollSeatEntity extends Entity {
    public static final EntityType<RagdollSeatEntity> TYPE = EntityType.Builder.<RagdollSeatEntity>of(RagdollSeatEntity::new, MobCategory.MISC)
        .sized(0.0F, 0.0F).build("sable_player_ragdoll:seat");

    public RagdollSeatEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
