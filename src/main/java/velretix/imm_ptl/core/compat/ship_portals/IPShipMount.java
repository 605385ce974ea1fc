/*
 * Read-only pair of a carrier ship UUID and the portal origin in that ship's plot.
 */
package velretix.imm_ptl.core.compat.ship_portals;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/// How a portal is mounted on a ship: the carrier ship and the portal's origin in
/// that ship's plot.
public interface IPShipMount {
    UUID carrier();
    
    Vec3 plotOrigin();
}
