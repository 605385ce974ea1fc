/*
 * Both sides of a portal as one value: each side's dimension, position and orientation, this
 * side's width, height and thickness, and the scaling that gives the other side's sizes. The
 * rotation from this side to the other follows from the two orientations. UnilateralPortalState
 * builds it with combine and takes it apart with extractThisSide and extractOtherSide.
 */
package velretix.imm_ptl.core.portal;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import velretix.q_misc_util.my_util.DQuaternion;

/**
 * A portal's full placement. The other side measures {@code scaling} times this side's sizes.
 */
public final class PortalState {
    public final ResourceKey<Level> thisSideDimension;
    public final Vec3 thisSidePosition;
    public final DQuaternion thisSideOrientation;
    public final ResourceKey<Level> otherSideDimension;
    public final Vec3 otherSidePosition;
    public final DQuaternion otherSideOrientation;
    public final double width;
    public final double height;
    public final double thickness;
    public final double scaling;
    /**
     * The rotation from this side to the other: otherSideOrientation · thisSideOrientation⁻¹, so
     * that it turns this side's orientation into the other side's.
     */
    public final DQuaternion rotation;
    
    public PortalState(
        ResourceKey<Level> thisSideDimension, Vec3 thisSidePosition, DQuaternion thisSideOrientation,
        ResourceKey<Level> otherSideDimension, Vec3 otherSidePosition, DQuaternion otherSideOrientation,
        double width, double height, double thickness, double scaling
    ) {
        this.thisSideDimension = thisSideDimension;
        this.thisSidePosition = thisSidePosition;
        this.thisSideOrientation = thisSideOrientation;
        this.otherSideDimension = otherSideDimension;
        this.otherSidePosition = otherSidePosition;
        this.otherSideOrientation = otherSideOrientation;
        this.width = width;
        this.height = height;
        this.thickness = thickness;
        this.scaling = scaling;
        this.rotation = otherSideOrientation.hamiltonProduct(thisSideOrientation.getConjugated());
    }
    
    @Override
    public String toString() {
        return "PortalState{" + thisSideDimension + " " + thisSidePosition + " -> " + otherSideDimension + " "
            + otherSidePosition + ", " + width + "x" + height + "x" + thickness + ", scaling " + scaling
            + ", rotation " + rotation + "}";
    }
}
