// Stand-in for Create's CarriageBogey: a bogey under a carriage, with its leading and trailing wheel
// points and its heading (yaw, in degrees, as a carriage's).
package com.simibubi.create.content.trains.entity;

import net.createmod.catnip.data.Couple;

public class CarriageBogey {
    public Carriage carriage;
    public final net.createmod.catnip.animation.LerpedFloat yaw = new net.createmod.catnip.animation.LerpedFloat();
    private final Couple<TravellingPoint> points;

    public CarriageBogey(TravellingPoint leading, TravellingPoint trailing) {
        this.points = Couple.create(leading, trailing);
    }

    public TravellingPoint leading() {
        return points.getFirst();
    }

    public TravellingPoint trailing() {
        return points.getSecond();
    }

    /** The dimension of the track the leading wheels are on, null off the graph. */
    @org.jetbrains.annotations.Nullable
    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> getDimension() {
        TravellingPoint point = leading();
        return point == null || point.node1 == null ? null : point.node1.getLocation().dimension;
    }
}
