/*
 * Checks a portal's geometry and persistence on a small server with an overworld and a nether. It
 * covers point and vector mapping through a turned, scaled portal, crossing and ray tests limited
 * to its area, a save and load round trip, and resolving a cluster's reverse portal by id after a
 * server tick. Each test builds the same portal, so the worked numbers below share one origin,
 * size, turn and scale.
 */
package velretix.imm_ptl.core.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import velretix.q_misc_util.my_util.DQuaternion;

class PortalTest {
    private static final double EPS = 1e-9;

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh server and levels.
     */
    private final MinecraftServer server = new MinecraftServer(new LinkedHashSet<>(List.of(Level.OVERWORLD, Level.NETHER)));
    private final ServerLevel overworld = server.overworld();
    private final ServerLevel nether = server.getLevel(Level.NETHER);

    /** A 2 x 3 portal facing +X near the origin, turned a quarter about +Y and scaled by 2 into the nether. */
    private Portal turnedScaledPortal() {
        Portal portal = new Portal(Portal.ENTITY_TYPE, overworld);
        portal.setOriginPos(new Vec3(10.5, 70, -3));
        // Width along -Z and height along +Y give a normal, their cross product, of +X.
        portal.setOrientation(new Vec3(0, 0, -1), new Vec3(0, 1, 0));
        // Width 2 and height 3 put the area at z -4 to -2 and y 68.5 to 71.5 around the origin.
        portal.setSize(2, 3);
        portal.setDestDim(Level.NETHER);
        portal.setDestination(new Vec3(100, 40, 50));
        portal.setRotation(DQuaternion.rotationByDegrees(new Vec3(0, 1, 0), 90));
        portal.setScaling(2);
        return portal;
    }

    private static void assertVec(Vec3 expected, Vec3 actual) {
        assertEquals(0, expected.distanceTo(actual), 1e-9, () -> expected + " != " + actual);
    }

    @Test
    void aTurnedScaledPortalMapsPointsAndBack() {
        Portal portal = turnedScaledPortal();
        assertVec(new Vec3(1, 0, 0), portal.getNormal());
        // One block in front of the origin lands two blocks from the destination, turned.
        Vec3 front = portal.getOriginPos().add(1, 0, 0);
        // The offset (1, 0, 0) is scaled to (2, 0, 0), turned a quarter about +Y to (0, 0, -2),
        // and added to 100, 40, 50.
        assertVec(new Vec3(100, 40, 48), portal.transformPoint(front));
        Vec3 point = new Vec3(11.2, 71.3, -2.4);
        assertVec(point, portal.inverseTransformPoint(portal.transformPoint(point)));
        // transformLocalVec equals the unscaled turn times the scale of 2.
        assertVec(portal.transformLocalVecNonScale(new Vec3(0, 0, 1)).scale(2), portal.transformLocalVec(new Vec3(0, 0, 1)));
        // Leaving the far side goes the turned way of -normal.
        assertVec(portal.transformLocalVecNonScale(new Vec3(-1, 0, 0)), portal.getContentDirection());
    }

    @Test
    void crossingAndRayTracingNeedTheArea() {
        Portal portal = turnedScaledPortal();
        Vec3 front = new Vec3(11, 70.5, -3.2);
        Vec3 back = new Vec3(10, 70.5, -3.2);
        // x 11 is in front of the plane at x 10.5 and x 10 is behind it, with y 70.5 and z -3.2
        // inside the area.
        assertTrue(portal.isMovedThroughPortal(front, back));
        assertFalse(portal.isMovedThroughPortal(back, front), "from behind");
        // y 75 is above the top edge at 71.5.
        assertFalse(portal.isMovedThroughPortal(new Vec3(11, 75, -3), new Vec3(10, 75, -3)), "above the area");
        // The plane at x 10.5 lies halfway from x 11 to x 10, so the hit fraction is 0.5.
        assertEquals(0.5, portal.rayTrace(front, back).fraction(), EPS);
        // The far point is projected onto the plane at x 10.5 and clamped to the area's corner, y
        // 71.5 and z -4.
        assertVec(new Vec3(10.5, 71.5, -4), portal.getNearestPointInPortal(new Vec3(12, 80, -9)));
    }

    @Test
    void savingAndLoadingGiveTheSamePortal() {
        Portal portal = turnedScaledPortal();
        // Non-default values, so a field the load drops would show up.
        portal.setTeleportable(false);
        PortalExtension.get(portal).reversePortalId = java.util.UUID.randomUUID();
        CompoundTag tag = new CompoundTag();
        portal.save(tag);

        // EntityType.create rebuilds the entity from the saved tag.
        Portal loaded = assertInstanceOf(Portal.class, EntityType.create(tag, overworld).orElseThrow());
        assertEquals(portal.getUUID(), loaded.getUUID());
        assertVec(portal.getOriginPos(), loaded.getOriginPos());
        assertVec(portal.getNormal(), loaded.getNormal());
        assertEquals(Level.NETHER, loaded.getDestDim());
        assertEquals(2, loaded.getScale(), EPS);
        assertFalse(loaded.isTeleportable());
        assertEquals(PortalExtension.get(portal).reversePortalId, PortalExtension.get(loaded).reversePortalId);
        Vec3 point = new Vec3(3, 4, 5);
        assertVec(portal.transformPoint(point), loaded.transformPoint(point));
    }

    @Test
    void theClusterIsFoundByIdAndRectifiedToUndoThePortal() {
        Portal portal = turnedScaledPortal();
        Portal reverse = new Portal(Portal.ENTITY_TYPE, nether);
        Portal stray = new Portal(Portal.ENTITY_TYPE, nether);
        overworld.addFreshEntity(portal);
        nether.addFreshEntity(reverse);
        nether.addFreshEntity(stray);
        PortalExtension.get(portal).reversePortalId = reverse.getUUID();
        // Only the id is set, and it is not resolved yet, so no reverse portal is found before a
        // tick.
        assertNull(PortalManipulation.findReversePortal(portal));

        // The tick resolves the stored id to the reverse entity in the nether.
        server.tickServer();
        assertSame(reverse, PortalExtension.get(portal).reversePortal);
        portal.rectifyClusterPortals(true);

        assertTrue(Portal.isReversePortal(portal, reverse));
        // A stray portal in the same dimension is not taken as the reverse.
        assertFalse(Portal.isReversePortal(portal, stray));
        assertSame(reverse, PortalManipulation.findReversePortal(portal));
        Vec3 point = new Vec3(10.9, 71, -2.5);
        // Going through the portal and back through the rectified reverse returns the original
        // point.
        assertVec(point, reverse.transformPoint(portal.transformPoint(point)));
    }
}
