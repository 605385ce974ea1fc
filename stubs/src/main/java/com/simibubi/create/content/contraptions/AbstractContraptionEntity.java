// Stand-in for Create's AbstractContraptionEntity: the entity that moves a contraption. Contraption
// coordinates are block positions around its anchor (the entity's position); a turned contraption
// turns them about the middle of the anchor block by its yaw.
package com.simibubi.create.content.contraptions;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractContraptionEntity extends Entity {
    @Nullable
    protected Contraption contraption;

    protected AbstractContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Nullable
    public Contraption getContraption() {
        return contraption;
    }

    public void setContraption(Contraption contraption) {
        this.contraption = contraption;
        contraption.entity = this;
    }

    /** The yaw, in degrees, the contraption is turned by about the vertical. */
    protected float getYawAt(float partialTicks) {
        return 0;
    }

    public Vec3 toGlobalVector(Vec3 localVec, float partialTicks) {
        Vec3 centre = new Vec3(0.5, 0.5, 0.5);
        return localVec.subtract(centre).yRot((float) Math.toRadians(getYawAt(partialTicks))).add(centre).add(position());
    }

    public Vec3 toLocalVector(Vec3 globalVec, float partialTicks) {
        Vec3 centre = new Vec3(0.5, 0.5, 0.5);
        return globalVec.subtract(position()).subtract(centre).yRot((float) -Math.toRadians(getYawAt(partialTicks))).add(centre);
    }

    public boolean hasPassenger(Entity entity) {
        return getPassengers().contains(entity);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
