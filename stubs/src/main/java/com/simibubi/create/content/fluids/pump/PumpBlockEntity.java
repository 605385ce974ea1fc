// Stand-in for Create's PumpBlockEntity: a turning pump pushes out of its front and pulls in at its
// back (the other way round when turning backwards). When its speed changes it walks the pipes
// joined to each fluid face, up to RANGE pipes away, and when the walk reaches a valid endpoint (a
// block handing out a fluid handler) it puts its pressure (its speed) on every face of every pipe
// on the way, flagged inbound where the fluid flows in.
package com.simibubi.create.content.fluids.pump;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.createmod.catnip.data.Pair;
import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;

public class PumpBlockEntity extends KineticBlockEntity {
    public static final BlockEntityType<PumpBlockEntity> TYPE = new BlockEntityType<>("create:mechanical_pump");
    /**
     * This range is fixed in the stub, while Create reads the pump's range from its server config.
     */
    private static final int RANGE = 16;

    private boolean pressureUpdate;

    public PumpBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        behaviours.add(new FluidTransportBehaviour(this) {
            @Override
            public boolean canHaveFlowToward(BlockState state, Direction direction) {
                return state.hasProperty(PumpBlock.FACING) && direction.getAxis() == state.getValue(PumpBlock.FACING).getAxis();
            }
        });
    }

    @Override
    public void onSpeedChanged(float previousSpeed) {
        super.onSpeedChanged(previousSpeed);
        pressureUpdate = true;
    }

    @Override
    public void tick() {
        super.tick();
        if (pressureUpdate && level != null && !level.isClientSide) {
            pressureUpdate = false;
            Direction front = getBlockState().getValue(PumpBlock.FACING);
            distributePressureTo(front);
            distributePressureTo(front.getOpposite());
        }
    }

    protected boolean isFront(Direction side) {
        return side == getBlockState().getValue(PumpBlock.FACING);
    }

    public boolean isPullingOnSide(boolean front) {
        return front == getSpeed() < 0;
    }

    protected void distributePressureTo(Direction side) {
        if (getSpeed() == 0 || level == null) {
            return;
        }
        Level world = level;
        boolean pull = isPullingOnSide(isFront(side));
        BlockPos start = worldPosition.relative(side);
        Map<BlockPos, Pair<Integer, Map<Direction, Boolean>>> pipeGraph = new LinkedHashMap<>();
        FluidTransportBehaviour first = world.isLoaded(start) ? FluidPropagator.getPipe(world, start) : null;
        if (first == null || !first.canHaveFlowToward(world.getBlockState(start), side.getOpposite())) {
            return;
        }
        pipeGraph.put(start, Pair.of(1, new EnumMap<>(Map.of(side.getOpposite(), !pull))));
        boolean endpoint = false;
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(List.of(start));
        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();
            Pair<Integer, Map<Direction, Boolean>> node = pipeGraph.get(pos);
            FluidTransportBehaviour pipe = FluidPropagator.getPipe(world, pos);
            for (Direction direction : Direction.values()) {
                if (node.getSecond().containsKey(direction) || !pipe.canHaveFlowToward(world.getBlockState(pos), direction)) {
                    continue;
                }
                BlockPos next = pos.relative(direction);
                if (!world.isLoaded(next) || next.equals(worldPosition)) {
                    continue;
                }
                FluidTransportBehaviour nextPipe = FluidPropagator.getPipe(world, next);
                if (nextPipe == null) {
                    if (hasReachedValidEndpoint(world, new BlockFace(pos, direction), pull)) {
                        node.getSecond().put(direction, pull);
                        endpoint = true;
                    }
                } else if (!pipeGraph.containsKey(next) && node.getFirst() < RANGE
                    && nextPipe.canHaveFlowToward(world.getBlockState(next), direction.getOpposite())) {
                    node.getSecond().put(direction, pull);
                    pipeGraph.put(next, Pair.of(node.getFirst() + 1, new EnumMap<>(Map.of(direction.getOpposite(), !pull))));
                    queue.add(next);
                }
            }
        }
        if (!endpoint) {
            return;
        }
        float pressure = Math.abs(getSpeed());
        // This stub gives pressure to every face recorded in the walk, including branches that
        // lead to no endpoint. Create applies it only to the faces on a path to a reached
        // endpoint.
        for (Map.Entry<BlockPos, Pair<Integer, Map<Direction, Boolean>>> entry : pipeGraph.entrySet()) {
            FluidTransportBehaviour pipe = FluidPropagator.getPipe(world, entry.getKey());
            pipe.wipePressure();
            for (Map.Entry<Direction, Boolean> face : entry.getValue().getSecond().entrySet()) {
                pipe.addPressure(face.getKey(), face.getValue(), pressure);
            }
        }
    }

    /** A pipe end that hands on to a block with a fluid handler on that face. */
    protected boolean hasReachedValidEndpoint(LevelAccessor world, BlockFace blockFace, boolean pull) {
        // In this stub only a fluid handler counts as an endpoint and pull is unused. Create also
        // accepts an open pipe end into the world and a pump facing this pipe that turns the
        // matching way.
        return world instanceof Level level
            && level.getCapability(Capabilities.FluidHandler.BLOCK, blockFace.getConnectedPos(), blockFace.getFace().getOpposite()) != null;
    }
}
