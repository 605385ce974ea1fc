/*
 * Scales the entities that a portal whose teleport changes scale carries. The portal scale is
 * kept in the Pehkui scale type of IPPehkuiScaling while that is active, otherwise in the base
 * value of the vanilla scale attribute; 1.0 means unscaled.
 */
package velretix.imm_ptl.core;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

import velretix.imm_ptl.core.compat.IPPehkuiScaling;
import velretix.imm_ptl.core.portal.Portal;

public final class ScaleUtils {
    private ScaleUtils() {}

    /**
     * The portal scale on the vanilla scale attribute alone, whether or not Pehkui is active.
     */
    public static double getAttributePortalScaling(LivingEntity entity) {
        AttributeInstance scale = entity.getAttribute(Attributes.SCALE);
        return scale == null ? 1.0 : scale.getBaseValue();
    }

    /**
     * Puts the portal scale on the vanilla scale attribute alone, whether or not Pehkui is active.
     */
    public static void setAttributePortalScaling(LivingEntity entity, double scale) {
        AttributeInstance instance = entity.getAttribute(Attributes.SCALE);
        if (instance != null) {
            instance.setBaseValue(scale);
        }
    }

    /**
     * Applies the portal's scaling to an entity it has carried, when its teleport changes scale.
     */
    public static void onServerEntityTeleported(Entity entity, Portal portal) {
        if (portal.isTeleportChangesScale() && portal.hasScaling()) {
            doScalingForEntity(entity, portal.getScaling());
        }
    }

    /**
     * Multiplies the entity's portal scale by the factor. Without Pehkui only a living entity has
     * a scale.
     */
    public static void doScalingForEntity(Entity entity, double factor) {
        if (IPPehkuiScaling.active()) {
            IPPehkuiScaling.setPortalScaling(entity, IPPehkuiScaling.portalScaling(entity) * factor);
        } else if (entity instanceof LivingEntity living) {
            setAttributePortalScaling(living, getAttributePortalScaling(living) * factor);
        }
    }

    /**
     * The entity's current portal scale.
     */
    public static double getIPortalScaling(Entity entity) {
        if (IPPehkuiScaling.active()) {
            return IPPehkuiScaling.portalScaling(entity);
        }
        return entity instanceof LivingEntity living ? getAttributePortalScaling(living) : 1.0;
    }
}
