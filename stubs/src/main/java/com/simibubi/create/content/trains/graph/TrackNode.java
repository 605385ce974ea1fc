// Stand-in for Create's TrackNode: a node of the track graph, at a location.
package com.simibubi.create.content.trains.graph;

public class TrackNode {
    private final TrackNodeLocation location;

    public TrackNode(TrackNodeLocation location) {
        this.location = location;
    }

    public TrackNodeLocation getLocation() {
        return location;
    }
}
