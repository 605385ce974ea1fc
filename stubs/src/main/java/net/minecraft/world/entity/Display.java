// Stand-in for Minecraft's Display: an entity that only shows something; BlockDisplay shows a block
// state. The stand-in shows nothing and saves nothing of its own.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    public static class BlockDisplay extends Display {
        public static final EntityType<BlockDisplay> TYPE = EntityType.Builder.<BlockDisplay>of(BlockDisplay::new, MobCategory.MISC)
            .sized(0.0F, 0.0F).build("minecraft:block_display");
        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }
}
