// Stand-in for Create's TrackNodeLocation: where a track graph node lies, on a half-block grid
// (coordinates are the position times two), with its dimension and a vertical offset in pixels.
// Two locations are equal when all three match.
package com.simibubi.create.content.trains.graph;

import java.util.Objects;

import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class TrackNodeLocation extends Vec3i {
    public ResourceKey<Level> dimension;
    public int yOffsetPixels;

    public TrackNodeLocation(Vec3 location) {
        this(location.x, location.y, location.z);
    }

    public TrackNodeLocation(double x, double y, double z) {
        super((int) Math.round(x * 2), (int) Math.floor(y * 2), (int) Math.round(z * 2));
    }

    public TrackNodeLocation in(Level level) {
        return in(level.dimension());
    }

    public TrackNodeLocation in(ResourceKey<Level> dimension) {
        this.dimension = dimension;
        return this;
    }

    public Vec3 getLocation() {
        return new Vec3(getX() / 2.0, getY() / 2.0 + yOffsetPixels / 16.0, getZ() / 2.0);
    }

    public CompoundTag write(@Nullable DimensionPalette dimensions) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("X", getX());
        tag.putInt("Y", getY());
        tag.putInt("Z", getZ());
        tag.putInt("YO", yOffsetPixels);
        if (dimensions != null && dimension != null) {
            tag.putInt("D", dimensions.encode(dimension));
        }
        return tag;
    }

    public static TrackNodeLocation read(CompoundTag tag, @Nullable DimensionPalette dimensions) {
        TrackNodeLocation location = new TrackNodeLocation(tag.getInt("X") / 2.0, tag.getInt("Y") / 2.0, tag.getInt("Z") / 2.0);
        location.yOffsetPixels = tag.getInt("YO");
        if (dimensions != null && tag.contains("D")) {
            location.dimension = dimensions.decode(tag.getInt("D"));
        }
        return location;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TrackNodeLocation other && super.equals(other)
            && Objects.equals(dimension, other.dimension) && yOffsetPixels == other.yOffsetPixels;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), dimension, yOffsetPixels);
    }

    /** A location found while walking the tracks; forced to be a node when the walk must stop there. */
    public static class DiscoveredLocation extends TrackNodeLocation {
        private boolean forceNode;

        public DiscoveredLocation(Level level, Vec3 location) {
            super(location);
            in(level);
        }

        public DiscoveredLocation forceNode() {
            forceNode = true;
            return this;
        }

        public boolean shouldForceNode() {
            return forceNode;
        }
    }
}
