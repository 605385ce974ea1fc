/*
 * Lets an entity class say whether portals may carry it. Entity mixins implement it; the portal's
 * teleport check asks it.
 */
package velretix.imm_ptl.core.api;

import net.minecraft.world.entity.Entity;

public interface ImmPtlEntityExtension {
    /**
     * Whether this entity may be teleported through the given portal.
     */
    default boolean imm_ptl_canTeleportThroughPortal(Entity portal) {
        return true;
    }
}
