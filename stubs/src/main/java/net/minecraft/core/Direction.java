// Stand-in for Minecraft's Direction: the six block faces with their unit normals, axes and signs.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import net.minecraft.util.StringRepresentable;
import org.joml.Vector3f;

public enum Direction implements StringRepresentable {
    DOWN("down", Axis.Y, AxisDirection.NEGATIVE, -1, new Vec3i(0, -1, 0)),
    UP("up", Axis.Y, AxisDirection.POSITIVE, -1, new Vec3i(0, 1, 0)),
    NORTH("north", Axis.Z, AxisDirection.NEGATIVE, 2, new Vec3i(0, 0, -1)),
    SOUTH("south", Axis.Z, AxisDirection.POSITIVE, 0, new Vec3i(0, 0, 1)),
    WEST("west", Axis.X, AxisDirection.NEGATIVE, 1, new Vec3i(-1, 0, 0)),
    EAST("east", Axis.X, AxisDirection.POSITIVE, 3, new Vec3i(1, 0, 0));

    private final String name;
    private final Axis axis;
    private final AxisDirection axisDirection;
    private final int data2d;
    private final Vec3i normal;

    Direction(String name, Axis axis, AxisDirection axisDirection, int data2d, Vec3i normal) {
        this.name = name;
        this.axis = axis;
        this.axisDirection = axisDirection;
        this.data2d = data2d;
        this.normal = normal;
    }

    public Vec3i getNormal() {
        return normal;
    }

    public int getStepX() {
        return normal.getX();
    }

    public int getStepY() {
        return normal.getY();
    }

    public int getStepZ() {
        return normal.getZ();
    }

    public Vector3f step() {
        return new Vector3f(getStepX(), getStepY(), getStepZ());
    }

    public Axis getAxis() {
        return axis;
    }

    public AxisDirection getAxisDirection() {
        return axisDirection;
    }

    public Direction getOpposite() {
        return get(axisDirection.opposite(), axis);
    }

    /** The next horizontal direction turning clockwise seen from above (north, east, south, west). */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public int get3DDataValue() {
        return ordinal();
    }

    /** Yaw in degrees the direction faces: south 0, west 90, north 180, east 270. */
    public float toYRot() {
        return (data2d & 3) * 90;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static Direction from3DDataValue(int value) {
        return values()[Math.abs(value % 6)];
    }

    public static Direction byName(String name) {
        for (Direction d : values()) {
            if (d.name.equals(name)) {
                return d;
            }
        }
        return null;
    }

    public static Direction get(AxisDirection sign, Axis axis) {
        for (Direction d : values()) {
            if (d.axis == axis && d.axisDirection == sign) {
                return d;
            }
        }
        throw new IllegalArgumentException("No such direction: " + sign + " " + axis);
    }

    public static Direction fromAxisAndDirection(Axis axis, AxisDirection sign) {
        return get(sign, axis);
    }

    /** The direction whose normal has the largest dot product with the vector; north for zero. */
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = Float.MIN_VALUE;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public enum Axis implements StringRepresentable {
        X("x"),
        Y("y"),
        Z("z");

        private final String name;

        Axis(String name) {
            this.name = name;
        }

        public int choose(int x, int y, int z) {
            return switch (this) {
                case X -> x;
                case Y -> y;
                case Z -> z;
            };
        }

        public double choose(double x, double y, double z) {
            return switch (this) {
                case X -> x;
                case Y -> y;
                case Z -> z;
            };
        }

        public boolean isVertical() {
            return this == Y;
        }

        public boolean isHorizontal() {
            return this != Y;
        }

        public String getName() {
            return name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }

        /** The axis of that name ("x", "y" or "z"), or null. */
        public static Axis byName(String name) {
            for (Axis axis : values()) {
                if (axis.name.equals(name)) {
                    return axis;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum AxisDirection {
        POSITIVE(1, "Towards positive"),
        NEGATIVE(-1, "Towards negative");

        private final int step;
        private final String name;

        AxisDirection(int step, String name) {
            this.step = step;
            this.name = name;
        }

        public int getStep() {
            return step;
        }

        public AxisDirection opposite() {
            return this == POSITIVE ? NEGATIVE : POSITIVE;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** The horizontal or vertical directions, iterable in a fixed order. */
    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST)),
        VERTICAL(List.of(UP, DOWN));

        private final List<Direction> faces;

        Plane(List<Direction> faces) {
            this.faces = faces;
        }

        @Override
        public Iterator<Direction> iterator() {
            return faces.iterator();
        }
    }
}
