// Stand-in for Create's FluidTransportBehaviour: the fluid side of a pipe or pump. It keeps the
// pressure pumps put on each of its faces, inbound (flowing in there) or outbound.
package com.simibubi.create.content.fluids;

import java.util.EnumMap;
import java.util.Map;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public abstract class FluidTransportBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<FluidTransportBehaviour> TYPE = new BehaviourType<>("create:fluid_transport");

    private final Map<Direction, float[]> pressure = new EnumMap<>(Direction.class);

    protected FluidTransportBehaviour(SmartBlockEntity blockEntity) {
        super(blockEntity);
    }

    public abstract boolean canHaveFlowToward(BlockState state, Direction direction);

    public void addPressure(Direction side, boolean inbound, float pressure) {
        this.pressure.computeIfAbsent(side, s -> new float[2])[inbound ? 0 : 1] += pressure;
    }

    public float getPressure(Direction side, boolean inbound) {
        float[] both = pressure.get(side);
        return both == null ? 0 : both[inbound ? 0 : 1];
    }

    public void wipePressure() {
        pressure.clear();
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    /** What a pipe face is drawn with; ComponentPartials are the model parts those are made of. */
    public enum AttachmentTypes {
        NONE, CONNECTION, DETAILED_CONNECTION;

        public enum ComponentPartials {
            CONNECTION, RIM_CONNECTOR, RIM
        }
    }
}
