/*
 * Marker interface with no members: entities that portals never teleport.
 */
package velretix.imm_ptl.core.compat;

public interface IPPortalTeleportExempt {
}
