/*
 * Marker interface with no members; implementers carry no behavior through it.
 */
package velretix.imm_ptl.core.compat;

public interface IPSeatedCrossingHandled {
}
