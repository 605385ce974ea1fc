/*
 * Checks DQuaternion's rotate, Hamilton product, conjugate, isClose and tag round trip against two
 * fixed rotations about non-unit axes and one vector.
 */
package velretix.q_misc_util.my_util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class DQuaternionTest {
    private static final DQuaternion A = DQuaternion.rotationByDegrees(new Vec3(1, 2, 3), 70);
    private static final DQuaternion B = DQuaternion.rotationByDegrees(new Vec3(0, -1, 1), 135);
    private static final Vec3 V = new Vec3(0.3, -4, 2.5);

    /**
     * A distance under 1e-9 counts as equal, since rotated doubles are rarely exact.
     */
    static void assertVecClose(Vec3 expected, Vec3 actual) {
        assertTrue(expected.distanceTo(actual) < 1e-9, expected + " vs " + actual);
    }

    @Test
    void rotateConjugateAndProductAgree() {
        // A quarter turn about +Y takes +X to -Z.
        assertVecClose(new Vec3(0, 0, -1), DQuaternion.rotationByDegrees(new Vec3(0, 1, 0), 90).rotate(new Vec3(1, 0, 0)));
        // The product A·B rotates as B first, then A.
        assertVecClose(A.rotate(B.rotate(V)), A.hamiltonProduct(B).rotate(V));
        assertVecClose(V, A.getConjugated().rotate(A.rotate(V)));
        // A quaternion times its conjugate is the identity for a unit rotation.
        assertTrue(DQuaternion.isClose(A.hamiltonProduct(A.getConjugated()), DQuaternion.identity, 1e-12));
    }

    @Test
    void isCloseTreatsNegationAsSame() {
        DQuaternion fullTurn = DQuaternion.rotationByDegrees(new Vec3(0, 1, 0), 360);
        // A full turn has a half-angle of 180 degrees, so it comes out as the negated identity,
        // which isClose must accept.
        assertTrue(DQuaternion.isClose(fullTurn, DQuaternion.identity, 1e-9));
        assertTrue(DQuaternion.isClose(A, new DQuaternion(-A.x, -A.y, -A.z, -A.w), 1e-12));
        assertFalse(DQuaternion.isClose(A, B, 1e-3));
    }

    @Test
    void tagRoundTrips() {
        // assertEquals relies on DQuaternion.equals here, with no tolerance.
        assertEquals(A, DQuaternion.fromTag(A.toTag()));
    }
}
