// Stand-in for Create's AbstractContraptionEntity: the entity that moves a contraption. Contraption
// coordinates are block positions around its anchor (the entity's position); a turned contraption
// turns them about the middle of the anchor block by its yaw. Riders sit on its seats. It is Sable's
// KinematicContraption (Sable adds that to it), colliding while it holds a contraption.
package com.simibubi.create.content.contraptions;

import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;

import dev.ryanhcode.sable.api.sublevel.KinematicContraption;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractContraptionEntity extends Entity implements KinematicContraption {
    @Nullable
    protected Contraption contraption;

    protected AbstractContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean sable$shouldCollide() {
        return contraption != null && !isRemoved();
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

    /** Where a rider of the contraption sits: above the middle of their seat. */
    public Vec3 getPassengerPosition(Entity passenger, float partialTicks) {
        Integer seat = contraption == null ? null : contraption.getSeatMapping().get(passenger.getUUID());
        if (seat == null || seat >= contraption.getSeats().size()) {
            return null;
        }
        BlockPos local = contraption.getSeats().get(seat);
        return toGlobalVector(Vec3.atLowerCornerOf(local).add(0.5, SeatEntity.getCustomEntitySeatOffset(passenger) + 0.35, 0.5), partialTicks);
    }

    /** Seats the passenger on the seat with that index. */
    public void addSittingPassenger(Entity passenger, int seatIndex) {
        contraption.getSeatMapping().put(passenger.getUUID(), seatIndex);
        passenger.startRiding(this, true);
    }

    public void setContraptionMotion(Vec3 motion) {
        setDeltaMovement(motion);
    }

    @Override
    public void tick() {
        super.tick();
        tickActors();
        if (getY() < level().getMinBuildHeight() - 64) {
            onBelowWorld();
        }
    }

    protected void tickActors() {
    }

    protected void onBelowWorld() {
        discard();
    }

    public boolean canCollideWith(Entity other) {
        return other != this && !hasPassenger(other);
    }

    /** A player's click on a block of the contraption; whether it did something. */
    public boolean handlePlayerInteraction(Player player, BlockPos localPos, Direction side, InteractionHand hand) {
        return false;
    }

    public boolean hasPassenger(Entity entity) {
        return getPassengers().contains(entity);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        readAdditional(tag, false);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        writeAdditional(tag, level().registryAccess(), false);
    }

    protected void readAdditional(CompoundTag tag, boolean spawnPacket) {
        if (tag.contains("Contraption")) {
            setContraption(Contraption.fromNBT(tag.getCompound("Contraption")));
        }
    }

    protected void writeAdditional(CompoundTag tag, HolderLookup.Provider registries, boolean spawnPacket) {
        if (contraption != null) {
            tag.put("Contraption", contraption.writeNBT());
        }
    }
}
