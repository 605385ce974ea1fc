// Stand-in for Create's CreativeMotorBlockEntity: a source turning at its generated speed
// (16 RPM unless set), the root of its own network.
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CreativeMotorBlockEntity extends KineticBlockEntity {
    public static final BlockEntityType<CreativeMotorBlockEntity> TYPE = new BlockEntityType<>("create:motor");

    private float generatedSpeed = 16;

    public CreativeMotorBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    public boolean isSource() {
        return true;
    }

    @Override
    public float getGeneratedSpeed() {
        return generatedSpeed;
    }

    @Override
    public void initialize() {
        if (level != null && !level.isClientSide) {
            updateGeneratedRotation();
        }
    }

    /** Sets the speed: the blocks it drove stop, then take the new speed. */
    public void setGeneratedSpeed(float speed) {
        generatedSpeed = speed;
        if (level != null && !level.isClientSide) {
            detachKinetics();
            updateGeneratedRotation();
        }
    }

    private void updateGeneratedRotation() {
        float previous = this.speed;
        this.speed = generatedSpeed;
        setNetwork(null);
        setNetwork(worldPosition.asLong());
        onSpeedChanged(previous);
        sendData();
        attachKinetics();
    }
}
