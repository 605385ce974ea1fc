/*
 * One face of a portal being drawn with the portal wand: its dimension and corners. The bottom
 * left corner comes first; the bottom right and top left follow as they are drawn.
 */
package velretix.imm_ptl.peripheral.wand;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class ProtoPortalSide {
    public final ResourceKey<Level> dimension;
    public Vec3 leftBottom;
    @Nullable
    public Vec3 rightBottom;
    @Nullable
    public Vec3 leftTop;

    public ProtoPortalSide(ResourceKey<Level> dimension, Vec3 leftBottom) {
        this.dimension = dimension;
        this.leftBottom = leftBottom;
    }

    /** All three corners drawn, spanning a face. */
    public boolean isComplete() {
        return rightBottom != null && leftTop != null
            && rightBottom.distanceTo(leftBottom) > 1.0e-3 && leftTop.distanceTo(leftBottom) > 1.0e-3;
    }

    public Vec3 axisW() {
        return rightBottom.subtract(leftBottom);
    }

    public Vec3 axisH() {
        return leftTop.subtract(leftBottom);
    }

    public Vec3 centre() {
        return leftBottom.add(axisW().scale(0.5)).add(axisH().scale(0.5));
    }
}
