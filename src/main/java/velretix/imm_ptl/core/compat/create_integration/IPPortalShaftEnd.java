/*
 * The portal drive state a Create kinetic block entity carries (MixinKineticBlockEntity_PortalShafts
 * adds it): the speed handed across a portal at one of its faces, that face, and the stress capacity
 * and load booked on it from the other side of the portal.
 */
package velretix.imm_ptl.core.compat.create_integration;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public interface IPPortalShaftEnd {
    /** Any portal drive state saved on the shaft. */
    boolean ip$hasPortalState();

    /** The speed handed across the portal at the face; 0 while undriven. */
    float ip$getPortalSpeed();

    void ip$setPortalSpeed(float faceSpeed);

    @Nullable
    Direction ip$getPortalSide();

    void ip$setPortalSide(@Nullable Direction side);

    /** Still turned from the portal side: its source is the cell on that side and a portal speed is set. */
    boolean ip$isPortalDriven();

    float ip$getPortalCapacity();

    void ip$setPortalCapacity(float capacity);

    float ip$getPortalLoad();

    void ip$setPortalLoad(float load);

    /** This end's network capacity, as the network last handed it. */
    float ip$getNetworkCapacity();

    /** This end's network stress, as the network last handed it. */
    float ip$getNetworkStress();
}
