// Stand-in for Create's RotationPropagator: spreads rotation along connected shafts. Two kinetic
// blocks are connected when each has a shaft toward the other; they turn at the same speed. A
// block that starts turning drives its still neighbours, which drive theirs; one that stops or goes
// stops the blocks that took their motion from it, which then take it again from any turning
// neighbour left. A neighbour already turning another way breaks the block that would drive it.
package com.simibubi.create.content.kinetics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class RotationPropagator {
    private RotationPropagator() {
    }

    /** How a face's speed relates to the block's: the same for every face of a shaft. */
    private static float getAxisModifier(KineticBlockEntity be, Direction direction) {
        // Always 1 in this stub, so a speed never flips or scales from face to face; Create's
        // version reverses it through gearboxes and changes it through split shafts such as
        // gearshifts and clutches.
        return 1;
    }

    private static boolean hasShaftTowards(Level level, BlockPos pos, Direction side) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof IRotate rotate && rotate.hasShaftTowards(level, pos, state, side);
    }

    /**
     * Only the six face neighbours joined by facing shafts count in this stub; Create also links
     * blocks through meshing cogwheels and other added propagation places.
     */
    private static List<KineticBlockEntity> getConnectedNeighbours(KineticBlockEntity be) {
        List<KineticBlockEntity> found = new ArrayList<>();
        Level level = be.getLevel();
        BlockPos pos = be.getBlockPos();
        for (Direction side : Direction.values()) {
            BlockPos next = pos.relative(side);
            if (level.isLoaded(next) && level.getBlockEntity(next) instanceof KineticBlockEntity neighbour
                && !neighbour.isRemoved()
                && hasShaftTowards(level, pos, side) && hasShaftTowards(level, next, side.getOpposite())) {
                found.add(neighbour);
            }
        }
        return found;
    }

    private static float speedFor(KineticBlockEntity from, KineticBlockEntity to) {
        Direction side = Direction.getNearest(
            to.getBlockPos().getX() - from.getBlockPos().getX(),
            to.getBlockPos().getY() - from.getBlockPos().getY(),
            to.getBlockPos().getZ() - from.getBlockPos().getZ());
        return from.getTheoreticalSpeed() * getAxisModifier(from, side) / getAxisModifier(to, side.getOpposite());
    }

    public static void handleAdded(Level level, BlockPos pos, KineticBlockEntity added) {
        if (level == null || level.isClientSide || !level.isLoaded(pos)) {
            return;
        }
        if (added.getTheoreticalSpeed() == 0) {
            for (KineticBlockEntity neighbour : getConnectedNeighbours(added)) {
                if (neighbour.getTheoreticalSpeed() != 0 && !pos.equals(neighbour.source)) {
                    added.setSpeed(speedFor(neighbour, added));
                    added.setSource(neighbour.getBlockPos());
                    added.onSpeedChanged(0);
                    added.sendData();
                    break;
                }
            }
        }
        if (added.getTheoreticalSpeed() != 0) {
            propagateNewSource(added);
        }
    }

    private static void propagateNewSource(KineticBlockEntity start) {
        ArrayDeque<KineticBlockEntity> queue = new ArrayDeque<>(List.of(start));
        Set<KineticBlockEntity> seen = new LinkedHashSet<>(queue);
        while (!queue.isEmpty()) {
            KineticBlockEntity current = queue.poll();
            for (KineticBlockEntity neighbour : getConnectedNeighbours(current)) {
                float expected = speedFor(current, neighbour);
                float actual = neighbour.getTheoreticalSpeed();
                boolean fromHere = current.getBlockPos().equals(neighbour.source);
                if (actual == expected && !fromHere || neighbour.isSource() || !seen.add(neighbour) && actual == expected) {
                    continue;
                }
                if (actual != 0 && !fromHere && actual != expected) {
                    current.getLevel().destroyBlock(current.getBlockPos(), true);
                    return;
                }
                neighbour.setSpeed(expected);
                neighbour.setSource(current.getBlockPos());
                neighbour.onSpeedChanged(actual);
                neighbour.sendData();
                queue.add(neighbour);
            }
        }
    }

    public static void handleRemoved(Level level, BlockPos pos, KineticBlockEntity removed) {
        if (level == null || level.isClientSide) {
            return;
        }
        List<KineticBlockEntity> stopped = new ArrayList<>();
        ArrayDeque<KineticBlockEntity> queue = new ArrayDeque<>();
        for (KineticBlockEntity neighbour : getConnectedNeighbours(removed)) {
            if (pos.equals(neighbour.source)) {
                queue.add(neighbour);
            }
        }
        while (!queue.isEmpty()) {
            KineticBlockEntity current = queue.poll();
            if (stopped.contains(current)) {
                continue;
            }
            BlockPos at = current.getBlockPos();
            current.removeSource();
            current.sendData();
            stopped.add(current);
            for (KineticBlockEntity neighbour : getConnectedNeighbours(current)) {
                if (at.equals(neighbour.source)) {
                    queue.add(neighbour);
                }
            }
        }
        for (KineticBlockEntity be : stopped) {
            if (be.getTheoreticalSpeed() == 0 && !be.isRemoved()) {
                handleAdded(level, be.getBlockPos(), be);
            }
        }
    }
}
