// Stand-in for Create's TrackEdge: a straight stretch of track between two nodes.
package com.simibubi.create.content.trains.graph;

import net.minecraft.world.phys.Vec3;

public class TrackEdge {
    public final TrackNode node1;
    public final TrackNode node2;

    public TrackEdge(TrackNode node1, TrackNode node2) {
        this.node1 = node1;
        this.node2 = node2;
    }

    public double getLength() {
        return node1.getLocation().getLocation().distanceTo(node2.getLocation().getLocation());
    }

    /** The point at the fraction t of the way from node1 to node2. */
    public Vec3 getPosition(TrackGraph graph, double t) {
        return node1.getLocation().getLocation().lerp(node2.getLocation().getLocation(), t);
    }
}
