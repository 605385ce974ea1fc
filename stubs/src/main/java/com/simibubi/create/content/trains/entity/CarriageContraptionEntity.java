// Stand-in for Create's CarriageContraptionEntity: the entity showing a carriage in one dimension,
// and the player driving it from its controls, if any, who lets go when the entity goes.
package com.simibubi.create.content.trains.entity;

import java.util.Optional;
import java.util.UUID;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsStopControllingPacket;

import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class CarriageContraptionEntity extends AbstractContraptionEntity {
    public static final EntityType<CarriageContraptionEntity> TYPE =
        EntityType.Builder.of(CarriageContraptionEntity::new, MobCategory.MISC).build("create:carriage_contraption");

    @Nullable
    private Carriage carriage;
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

    /** Whether the contraption position lies between min and max along the carriage's length (x). */
    public boolean isLocalCoordWithin(BlockPos localPos, int min, int max) {
        return localPos.getX() >= min && localPos.getX() <= max;
    }
}
