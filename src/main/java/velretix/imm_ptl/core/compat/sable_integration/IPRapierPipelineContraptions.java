/*
 * Declares a single check, under an ip_ prefixed name, for whether an implementor already holds a
 * given kinematic contraption.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import dev.ryanhcode.sable.api.sublevel.KinematicContraption;

/**
 * Whether a kinematic contraption is known to the pipeline implementing this.
 */
public interface IPRapierPipelineContraptions {
    boolean ip_hasContraption(KinematicContraption contraption);
}
