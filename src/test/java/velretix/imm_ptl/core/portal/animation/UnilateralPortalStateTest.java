/*
 * Checks UnilateralPortalState, a single side of a portal made of a dimension, position,
 * orientation, width, height and thickness. Three properties are tested. The orientation must
 * follow the axis convention and be rebuilt from its own axes. Combining two sides into a
 * PortalState and extracting each side must give back the inputs. Applying a delta built from the
 * difference of two states must reach the target. The fixed sides A and B sit in different
 * dimensions and B is twice A's size, so the combined portal scales.
 */
package velretix.imm_ptl.core.portal.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.portal.PortalManipulation;
import velretix.imm_ptl.core.portal.PortalState;
import velretix.q_misc_util.my_util.DQuaternion;

class UnilateralPortalStateTest {
    private static final ResourceKey<Level> OVERWORLD =
        ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    private static final ResourceKey<Level> NETHER =
        ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));

    /**
     * Side A is tilted 50 degrees about a diagonal axis, so the round trips exercise a rotation
     * that is not axis-aligned.
     */
    private static final UnilateralPortalState A = new UnilateralPortalState(
        OVERWORLD, new Vec3(10, 64, -3), DQuaternion.rotationByDegrees(new Vec3(1, 1, 0), 50), 2, 3, 0.1);
    /**
     * Side B is 4 x 6 against A's 2 x 3; that ratio of 2 is the scaling that combine is expected
     * to derive.
     */
    private static final UnilateralPortalState B = new UnilateralPortalState(
        NETHER, new Vec3(1.25, 70, 8), DQuaternion.rotationByDegrees(new Vec3(0, 1, 0), 90), 4, 6, 0.2);

    /**
     * Compares two sides field by field: the dimension exactly, and the position, orientation and
     * sizes within 1e-9, with the orientation compared through DQuaternion.isClose.
     */
    private static void assertStateClose(UnilateralPortalState expected, UnilateralPortalState actual) {
        assertEquals(expected.dimension(), actual.dimension());
        assertTrue(expected.position().distanceTo(actual.position()) < 1e-9, actual.position().toString());
        assertTrue(DQuaternion.isClose(expected.orientation(), actual.orientation(), 1e-9), actual.orientation().toString());
        assertEquals(expected.width(), actual.width(), 1e-9);
        assertEquals(expected.height(), actual.height(), 1e-9);
        assertEquals(expected.thickness(), actual.thickness(), 1e-9);
    }

    @Test
    void orientationRoundTripsWithAxes() {
        // The convention: X to axisW, Y to axisH, Z to axisW x axisH.
        DQuaternion q = PortalManipulation.getPortalOrientationQuaternion(new Vec3(0, 0, -1), new Vec3(1, 0, 0));
        // The builder copies every field of A and then replaces only the orientation.
        UnilateralPortalState s = new UnilateralPortalState.Builder().from(A).orientation(q).build();
        assertTrue(s.getAxisW().distanceTo(new Vec3(0, 0, -1)) < 1e-12);
        assertTrue(s.getAxisH().distanceTo(new Vec3(1, 0, 0)) < 1e-12);
        // The normal is axisW x axisH: (0, 0, -1) x (1, 0, 0) = (0, -1, 0).
        assertTrue(s.getNormal().distanceTo(new Vec3(0, -1, 0)) < 1e-12);
        for (UnilateralPortalState state : new UnilateralPortalState[]{A, B}) {
            // Rebuilding the quaternion from each fixture's own axes must give back its
            // orientation within 1e-12.
            DQuaternion back = PortalManipulation.getPortalOrientationQuaternion(state.getAxisW(), state.getAxisH());
            assertTrue(DQuaternion.isClose(state.orientation(), back, 1e-12), back.toString());
        }
    }

    @Test
    void combineAndExtractRoundTrip() {
        // A is this side and B is the other side of the combined portal.
        PortalState portal = UnilateralPortalState.combine(A, B);
        assertStateClose(A, UnilateralPortalState.extractThisSide(portal));
        assertStateClose(B, UnilateralPortalState.extractOtherSide(portal));
        // The scaling is B's size over A's: 4 / 2 = 2.
        assertEquals(2, portal.scaling, 1e-12);
        // The rotation turns this side's axes into the other side's.
        assertTrue(portal.rotation.rotate(A.getNormal()).distanceTo(B.getNormal()) < 1e-12);
    }

    @Test
    void applyOfDiffGivesTarget() {
        // The target is B's geometry placed in A's dimension, so the diff spans only position,
        // orientation and size.
        UnilateralPortalState to = new UnilateralPortalState.Builder().from(B).dimension(OVERWORLD).build();
        assertStateClose(to, A.apply(DeltaUnilateralPortalState.fromDiff(A, to)));
        // The same round trip in the reverse direction, from the target back to A.
        assertStateClose(A, to.apply(DeltaUnilateralPortalState.fromDiff(to, A)));
    }
}
