/*
 * Declares one hook that hands a server level to the implementing object.
 */
package velretix.imm_ptl.core.compat.sable_physics;

import net.minecraft.server.level.ServerLevel;

/**
 * Binds a server level to a Rapier collider bakery.
 */
public interface IPRapierColliderBakeryLevel {
    void ip_bindLevel(ServerLevel level);
}
