/*
 * Checks that the similarity built from a portal maps points exactly as the portal's own transform
 * does, at scale 1 and at 2.5. It also checks that unmapping and the inverse both bring each point
 * back within 1e-6. A last check composes a rigid isometry with its inverse and expects the
 * identity similarity.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.portal.Portal;
import velretix.q_misc_util.my_util.DQuaternion;

class IPPortalSimilarityTest {
    private static Portal portal(double scale) {
        // The portal needs a level, so a bare server holding only the overworld is built; the
        // portal's destination is in that same dimension.
        Portal portal = new Portal(Portal.ENTITY_TYPE, new MinecraftServer(Set.of(Level.OVERWORLD)).overworld());
        portal.setOriginPos(new Vec3(3, 65, -7.5));
        portal.setOrientation(new Vec3(0.6, 0, 0.8), new Vec3(0, 1, 0));
        portal.setSize(4, 3);
        portal.setDestDim(Level.OVERWORLD);
        portal.setDestination(new Vec3(-40, 90, 12));
        // With a tilted unit axis, a 37-degree turn and a non-axis-aligned facing, every component
        // of the mapping takes part.
        portal.setRotation(DQuaternion.rotationByDegrees(new Vec3(1, 2, 0.5).normalize(), 37));
        portal.setScaling(scale);
        return portal;
    }

    @Test
    void theSimilarityOfAPortalMapsAsThePortalDoesAndItsInverseUndoesIt() {
        // The third point is the portal's own origin.
        Vec3[] points = {new Vec3(4, 66, -7), new Vec3(-10, 0, 30), new Vec3(3, 65, -7.5)};
        for (double scale : new double[]{1, 2.5}) {
            Portal portal = portal(scale);
            IPPortalSimilarity similarity = IPPortalSimilarity.of(portal);
            for (Vec3 p : points) {
                assertEquals(0, similarity.mapPoint(p).distanceTo(portal.transformPoint(p)), 1e-6);
                assertEquals(0, similarity.unmapPoint(portal.transformPoint(p)).distanceTo(p), 1e-6);
                assertEquals(0, similarity.inverse().mapPoint(similarity.mapPoint(p)).distanceTo(p), 1e-6);
            }
        }
        // Built at scale 1, since a rigid isometry has no scaling.
        IPPortalIsometry rigid = IPPortalIsometry.of(portal(1));
        assertTrue(IPPortalSimilarity.rigid(rigid.then(rigid.inverse())).sameAs(IPPortalSimilarity.IDENTITY));
    }
}
