// Stand-in for Create's TrackPropagator: a track added to the world joins the track graph. The walk
// goes from the track along the tracks joined to it (and from a portal track to the track it is
// bound to in the same dimension) and collects the locations of their ends; no graph is kept here.
package com.simibubi.create.content.trains.track;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.simibubi.create.content.trains.graph.TrackNodeLocation.DiscoveredLocation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class TrackPropagator {
    private static final int MAX_WALK = 256;

    private TrackPropagator() {
    }

    /** The end locations the walk from the track discovered. */
    public static Collection<DiscoveredLocation> onRailAdded(LevelAccessor reader, BlockPos pos, BlockState state) {
        List<DiscoveredLocation> found = new ArrayList<>();
        if (!(reader instanceof ServerLevel level)) {
            return found;
        }
        Set<BlockPos> seen = new HashSet<>(List.of(pos));
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(List.of(pos));
        while (!queue.isEmpty() && seen.size() < MAX_WALK) {
            BlockPos at = queue.poll();
            BlockState there = level.getBlockState(at);
            if (!(there.getBlock() instanceof TrackBlock track)) {
                continue;
            }
            collectEnds(level, at, there, found);
            for (Vec3 axis : track.getTrackAxes(level, at, there)) {
                for (int sign : new int[]{1, -1}) {
                    BlockPos next = at.offset((int) Math.round(axis.x * sign), 0, (int) Math.round(axis.z * sign));
                    if (level.getBlockState(next).getBlock() instanceof TrackBlock && seen.add(next)) {
                        queue.add(next);
                    }
                }
            }
            if (level.getBlockEntity(at) instanceof TrackBlockEntity be && be.boundLocation != null
                && be.boundLocation.getFirst().equals(level.dimension()) && seen.add(be.boundLocation.getSecond())) {
                queue.add(be.boundLocation.getSecond());
            }
        }
        return found;
    }

    /** The locations where the track's rails end, at its middle height. */
    private static void collectEnds(ServerLevel level, BlockPos pos, BlockState state, Collection<DiscoveredLocation> found) {
        TrackBlock track = (TrackBlock) state.getBlock();
        Vec3 centre = Vec3.atBottomCenterOf(pos).add(0, track.getElevationAtCenter(level, pos, state), 0);
        for (Vec3 axis : track.getTrackAxes(level, pos, state)) {
            found.add(new DiscoveredLocation(level, centre.add(axis.scale(0.5))));
            if (!state.getValue(TrackBlock.SHAPE).isPortal()) {
                found.add(new DiscoveredLocation(level, centre.subtract(axis.scale(0.5))));
            }
        }
    }
}
