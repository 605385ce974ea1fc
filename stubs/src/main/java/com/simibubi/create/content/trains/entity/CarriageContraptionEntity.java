// Stand-in for Create's CarriageContraptionEntity: the entity showing a carriage in one dimension,
// and the player driving it from its controls, if any, who lets go when the entity goes; its
// heading, and where its model is cut while it passes a portal. On the client it is aligned with
// its carriage each tick; on the server its carriage's record here sorts its riders each tick.
package com.simibubi.create.content.trains.entity;

import java.util.Optional;
import java.util.UUID;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsStopControllingPacket;

import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class CarriageContraptionEntity extends AbstractContraptionEntity {
    public static final EntityType<CarriageContraptionEntity> TYPE =
        EntityType.Builder.of(CarriageContraptionEntity::new, MobCategory.MISC).build("create:carriage_contraption");

    @Nullable
    private Carriage carriage;
    /** The carriage's heading and tilt, this tick and the last. */
    public float yaw;
    public float prevYaw;
    public float pitch;
    public float prevPitch;
    /** Whether the entity has been placed on its bogeys and may be drawn. */
    public boolean validForRender;
    public boolean firstPositionUpdate = true;
    @Nullable
    private UUID controllingPlayer;

    public CarriageContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Nullable
    public Carriage getCarriage() {
        return carriage;
    }

    public void setCarriage(Carriage carriage) {
        this.carriage = carriage;
    }

    public Optional<UUID> getControllingPlayer() {
        return Optional.ofNullable(controllingPlayer);
    }

    public void setControllingPlayer(@Nullable UUID player) {
        controllingPlayer = player;
    }

    /** On the client, the entity is aligned with its carriage's record for its world each tick; on the server its riders are sorted. */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() && carriage != null) {
            carriage.getDimensional(level()).alignEntity(this);
        } else if (carriage != null) {
            carriage.getDimensional(level()).updatePassengerLoadout();
        }
    }

    /** A removed copy's driver lets go of its controls. */
    @Override
    public void remove(RemovalReason reason) {
        if (controllingPlayer != null && !level().isClientSide()) {
            stopControlling(BlockPos.ZERO);
        }
        super.remove(reason);
    }

    /** The driver lets go of the controls at the position; a driver in this level is told. */
    public void stopControlling(BlockPos controlsLocalPos) {
        UUID driver = controllingPlayer;
        controllingPlayer = null;
        if (driver != null && level().getPlayerByUUID(driver) instanceof ServerPlayer player) {
            CatnipServices.NETWORK.sendToClient(player, ControlsStopControllingPacket.INSTANCE);
        }
    }

    /** Cuts the contraption's model where the carriage's record here says it meets a portal. */
    public void updateRenderedPortalCutoff() {
        if (carriage == null || !(contraption instanceof CarriageContraption cc)) {
            return;
        }
        Vec3 cutoff = carriage.getDimensional(level()).cutoff;
        int min = Integer.MIN_VALUE;
        int max = Integer.MAX_VALUE;
        if (cutoff != null) {
            int local = (int) Math.round(toLocalVector(cutoff, 1).x);
            if (cutoff.subtract(position()).dot(new Vec3(1, 0, 0).yRot((float) Math.toRadians(yaw))) > 0) {
                max = local;
            } else {
                min = local;
            }
        }
        if (cc.portalCutoffMin != min || cc.portalCutoffMax != max) {
            cc.portalCutoffMin = min;
            cc.portalCutoffMax = max;
            cc.invalidateClientContraptionStructure();
        }
    }

    /** Puts the rider on their seat of the carriage. */
    public void positionRider(Entity passenger) {
        Vec3 seat = getPassengerPosition(passenger, 1);
        if (seat != null) {
            passenger.setPos(seat);
        }
    }

    @Override
    protected float getYawAt(float partialTicks) {
        return prevYaw + (yaw - prevYaw) * partialTicks;
    }

    /** Whether the contraption position lies between min and max along the carriage's length (x). */
    public boolean isLocalCoordWithin(BlockPos localPos, int min, int max) {
        return localPos.getX() >= min && localPos.getX() <= max;
    }
}
