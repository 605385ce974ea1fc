// Stand-in for Create's Train: a named train of carriages on a track graph.
package com.simibubi.create.content.trains.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.simibubi.create.content.trains.graph.TrackGraph;

import net.minecraft.network.chat.Component;

public class Train {
    public final UUID id = UUID.randomUUID();
    public Component name;
    public TrackGraph graph;
    public final List<Carriage> carriages = new ArrayList<>();
    public boolean derailed;

    public Train(Component name, TrackGraph graph) {
        this.name = name;
        this.graph = graph;
    }
}
