// Stand-in for Create's TravellingPoint: a wheel's place on the track graph: an edge between two
// nodes and how far along it.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class TravellingPoint {
    @Nullable
    public TrackNode node1;
    @Nullable
    public TrackNode node2;
    @Nullable
    public TrackEdge edge;
    public double position;

    public TravellingPoint(@Nullable TrackEdge edge, double position) {
        this.edge = edge;
        this.node1 = edge == null ? null : edge.node1;
        this.node2 = edge == null ? null : edge.node2;
        this.position = position;
    }

    public Vec3 getPosition(TrackGraph graph) {
        double length = edge.getLength();
        return edge.getPosition(graph, length == 0 ? 0 : position / length);
    }
}
