// Stand-in for Create's TrackGraph: the track network a train runs on. Edges are straight here, so
// a point's place needs nothing from it beyond its edge.
package com.simibubi.create.content.trains.graph;

import java.util.UUID;

public class TrackGraph {
    public final UUID id = UUID.randomUUID();
}
