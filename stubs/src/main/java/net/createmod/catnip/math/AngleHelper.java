// Stand-in for Catnip's AngleHelper: the yaw, in degrees, that faces a horizontal direction.
package net.createmod.catnip.math;

import net.minecraft.core.Direction;

public final class AngleHelper {
    private AngleHelper() {
    }

    public static float horizontalAngle(Direction facing) {
        if (facing.getAxis().isVertical()) {
            return 0;
        }
        float angle = facing.toYRot();
        return facing.getAxis() == Direction.Axis.X ? -angle : angle;
    }
}
