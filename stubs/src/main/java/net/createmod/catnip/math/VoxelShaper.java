// Stand-in for Catnip's VoxelShaper: a block shape for each direction it may face.
package net.createmod.catnip.math;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.VoxelShape;

public class VoxelShaper {
    private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

    public static VoxelShaper forDirections(Function<Direction, VoxelShape> shape) {
        VoxelShaper shaper = new VoxelShaper();
        for (Direction direction : Direction.values()) {
            shaper.shapes.put(direction, shape.apply(direction));
        }
        return shaper;
    }

    public VoxelShape get(Direction direction) {
        return shapes.get(direction);
    }

    /** The shape along an axis: the one facing its positive direction. */
    public VoxelShape get(Direction.Axis axis) {
        return shapes.get(Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE));
    }
}
