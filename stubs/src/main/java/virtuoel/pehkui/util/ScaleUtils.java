// Stand-in for Pehkui's ScaleUtils: its helper for an entity's motion scale, the entity's motion
// scale multiplied by its base scale.
package virtuoel.pehkui.util;

import net.minecraft.world.entity.Entity;

import virtuoel.pehkui.api.ScaleTypes;

public final class ScaleUtils {
    private ScaleUtils() {}

    public static float getMotionScale(Entity entity) {
        return ScaleTypes.BASE.getScaleData(entity).getScale() * ScaleTypes.MOTION.getScaleData(entity).getScale();
    }
}
