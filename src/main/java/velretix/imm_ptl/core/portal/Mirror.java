/*
 * A portal that reflects: it leads back to its own place, and what passes it is mirrored in its
 * plane.
 */
package velretix.imm_ptl.core.portal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Mirror extends Portal {
    public static EntityType<Mirror> ENTITY_TYPE = EntityType.Builder.<Mirror>of(Mirror::new, MobCategory.MISC)
        .sized(1, 1).fireImmune().build("ip_aeronautics:mirror");

    public Mirror(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public Vec3 transformPoint(Vec3 point) {
        // Reflects the point in the portal plane as p minus twice its signed distance times the
        // normal: with normal (0,0,1), origin at z=0 and point (1,2,3), d=3 gives (1,2,-3).
        // Destination, rotation and scale play no part.
        return point.subtract(getNormal().scale(2 * getDistanceToPlane(point)));
    }

    @Override
    public Vec3 inverseTransformPoint(Vec3 point) {
        // A reflection is undone by applying it again, so the inverse is the same map.
        return transformPoint(point);
    }

    @Override
    public Vec3 transformLocalVecNonScale(Vec3 vec) {
        // The same reflection for a vector, with no origin offset: (0,0,1) becomes (0,0,-1), and
        // parts along the plane are kept.
        return vec.subtract(getNormal().scale(2 * vec.dot(getNormal())));
    }

    @Override
    public Vec3 inverseTransformLocalVecNonScale(Vec3 vec) {
        return transformLocalVecNonScale(vec);
    }
}
