// Stand-in for Create's SeatBlock: a seat an entity sits on, riding a seat entity at the block.
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.AABB;

/**
 * sitDown spawns the nested SeatEntity centred on the block and mounts the entity on it;
 * isSeatOccupied finds only that nested class in the block's box, not the package's abstract
 * SeatEntity.
 */
public class SeatBlock extends Block {
    public SeatBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static boolean isSeatOccupied(Level level, BlockPos pos) {
        return !level.getEntitiesOfClass(SeatEntity.class, new AABB(pos)).isEmpty();
    }

    public static void sitDown(Level level, BlockPos pos, Entity entity) {
        SeatEntity seat = new SeatEntity(SeatEntity.TYPE, level);
        seat.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.addFreshEntity(seat);
        entity.startRiding(seat, true);
    }

    /** The entity a seated one rides. */
    public static class SeatEntity extends Entity {
        public static final EntityType<SeatEntity> TYPE = EntityType.Builder.<SeatEntity>of(SeatEntity::new, MobCategory.MISC)
            .sized(0.25F, 0.35F).build("create:seat");

        public SeatEntity(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
        }

        @Override
        protected void addAdditionalSaveData(CompoundTag tag) {
        }
    }
}
