/*
 * What the core adds to every entity (implemented by MixinEntity): its portal collision state and
 * a way to set its level directly.
 */
package velretix.imm_ptl.core.ducks;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.collision.PortalCollisionHandler;

public interface IEEntity {
    /**
     * The entity's portal collision state, or null when it collides through no portal.
     */
    @Nullable
    PortalCollisionHandler ip_getPortalCollisionHandler();

    /**
     * The part of the box that collides in this world, cut by the plane of each portal the
     * entity is crossing; null when nothing of it is left on this side.
     */
    @Nullable
    AABB ip_getActiveCollisionBox(AABB box);

    void ip_setWorld(Level level);
}
