// Stand-in for Create's TrackShape: the way a track block runs. Only the straight shapes and the
// four portal shapes (a straight track ending in a portal on one side) exist here.
package com.simibubi.create.content.trains.track;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

public enum TrackShape implements StringRepresentable {
    NONE(null),
    XO(null),
    ZO(null),
    PORTAL_NORTH(Direction.NORTH),
    PORTAL_SOUTH(Direction.SOUTH),
    PORTAL_WEST(Direction.WEST),
    PORTAL_EAST(Direction.EAST);

    private final Direction portalSide;

    TrackShape(Direction portalSide) {
        this.portalSide = portalSide;
    }

    /** The shape of a track with a portal on the given horizontal side. */
    public static TrackShape asPortal(Direction side) {
        return switch (side) {
            case NORTH -> PORTAL_NORTH;
            case SOUTH -> PORTAL_SOUTH;
            case WEST -> PORTAL_WEST;
            case EAST -> PORTAL_EAST;
            default -> NONE;
        };
    }

    public boolean isPortal() {
        return portalSide != null;
    }

    /** The directions the track runs in; a portal track's first runs into the portal. */
    public List<Vec3> getAxes() {
        if (portalSide != null) {
            return List.of(Vec3.atLowerCornerOf(portalSide.getNormal()));
        }
        return switch (this) {
            case XO -> List.of(new Vec3(1, 0, 0));
            case ZO -> List.of(new Vec3(0, 0, 1));
            default -> List.of();
        };
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
