/*
 * One side of a portal: its dimension, the centre position, the orientation (turning X, Y and Z to
 * the width axis, the height axis and the normal) and its size. Animation deltas apply to it, and
 * two of them combine into a PortalState and come back out of it.
 */
package velretix.imm_ptl.core.portal.animation;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.portal.PortalState;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * One side of a portal; the orientation should be a unit quaternion.
 */
public record UnilateralPortalState(
    ResourceKey<Level> dimension, Vec3 position, DQuaternion orientation,
    double width, double height, double thickness
) {
    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Y = new Vec3(0, 1, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);
    
    /** The width axis: the orientation applied to unit X. */
    public Vec3 getAxisW() {
        return orientation.rotate(X);
    }
    
    /** The height axis: the orientation applied to unit Y. */
    public Vec3 getAxisH() {
        return orientation.rotate(Y);
    }
    
    /** The normal, axisW × axisH: the orientation applied to unit Z. */
    public Vec3 getNormal() {
        return orientation.rotate(Z);
    }
    
    /**
     * This side moved by the delta: position + offset, rotation · orientation, and each size times
     * its component of sizeScaling (x width, y height, z thickness). Null parts change nothing.
     */
    public UnilateralPortalState apply(DeltaUnilateralPortalState delta) {
        Vec3 scaling = delta.sizeScaling();
        return new UnilateralPortalState(
            dimension,
            delta.offset() == null ? position : position.add(delta.offset()),
            delta.rotation() == null ? orientation : delta.rotation().hamiltonProduct(orientation),
            scaling == null ? width : width * scaling.x,
            scaling == null ? height : height * scaling.y,
            scaling == null ? thickness : thickness * scaling.z
        );
    }
    
    /** This side of a portal state. */
    public static UnilateralPortalState extractThisSide(PortalState s) {
        return new UnilateralPortalState(
            s.thisSideDimension, s.thisSidePosition, s.thisSideOrientation, s.width, s.height, s.thickness
        );
    }
    
    /** The other side of a portal state, its sizes scaled by the state's scaling. */
    public static UnilateralPortalState extractOtherSide(PortalState s) {
        return new UnilateralPortalState(
            s.otherSideDimension, s.otherSidePosition, s.otherSideOrientation,
            s.width * s.scaling, s.height * s.scaling, s.thickness * s.scaling
        );
    }
    
    /**
     * The portal with these two sides. A portal scales uniformly, so the scaling is the other
     * side's width over this side's (the height ratio when the width is 0, else 1).
     */
    public static PortalState combine(UnilateralPortalState thisSide, UnilateralPortalState otherSide) {
        double scaling = thisSide.width != 0 ? otherSide.width / thisSide.width
            : thisSide.height != 0 ? otherSide.height / thisSide.height : 1;
        return new PortalState(
            thisSide.dimension, thisSide.position, thisSide.orientation,
            otherSide.dimension, otherSide.position, otherSide.orientation,
            thisSide.width, thisSide.height, thisSide.thickness, scaling
        );
    }
    
    /**
     * Builds a state field by field, usually starting from an existing one.
     */
    public static final class Builder {
        private ResourceKey<Level> dimension;
        private Vec3 position;
        private DQuaternion orientation;
        private double width;
        private double height;
        private double thickness;
        
        /** Copies every field of the state. */
        public Builder from(UnilateralPortalState state) {
            dimension = state.dimension;
            position = state.position;
            orientation = state.orientation;
            width = state.width;
            height = state.height;
            thickness = state.thickness;
            return this;
        }
        
        public Builder dimension(ResourceKey<Level> dimension) {
            this.dimension = dimension;
            return this;
        }
        
        public Builder position(Vec3 position) {
            this.position = position;
            return this;
        }
        
        public Builder orientation(DQuaternion orientation) {
            this.orientation = orientation;
            return this;
        }
        
        public Builder width(double width) {
            this.width = width;
            return this;
        }
        
        public Builder height(double height) {
            this.height = height;
            return this;
        }
        
        public Builder thickness(double thickness) {
            this.thickness = thickness;
            return this;
        }
        
        /** The state; position and orientation must have been set. */
        public UnilateralPortalState build() {
            return new UnilateralPortalState(
                dimension, Objects.requireNonNull(position, "position"),
                Objects.requireNonNull(orientation, "orientation"), width, height, thickness
            );
        }
    }
}
