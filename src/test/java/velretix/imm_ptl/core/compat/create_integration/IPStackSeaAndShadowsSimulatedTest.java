/*
 * Two integration tests check how stacked worlds and the portal-view shadow option affect
 * Simulated's End sea and Colorwheel's shadow pass. The first test adds vertical connector portals
 * to the End's global portal storage. It then checks that EndSeaPhysicsData.of stops reporting the
 * sea once a connector stands on the side the sea's negative gradient faces. The second test joins
 * the client and counts Flywheel render-dispatcher passes after each Colorwheel shadow submission,
 * both outside and inside a pushed portal layer. Both tests restore the storage, the sea data, the
 * option and the portal layer in finally blocks, so later tests in the same JVM start clean.
 */
package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.djefrey.colorwheel.ClrwlSafeFlwImpl;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import dev.simulated_team.simulated.content.end_sea.EndSeaPhysics;
import dev.simulated_team.simulated.content.end_sea.EndSeaPhysicsData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.platform_specific.IPConfig;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.global_portals.GlobalPortalStorage;
import velretix.imm_ptl.core.portal.global_portals.VerticalConnectingPortal;
import velretix.imm_ptl.core.render.PortalViewScene;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Simulated's End sea is gone from a world stacked on the side the sea lies towards; Colorwheel's
 * shadow pass draws no Flywheel visuals in portal views unless portal-view shadows are full.
 * (This JVM loads Create, Simulated and Colorwheel, see mod/pom.xml.)
 */
@Tag("simulated")
class IPStackSeaAndShadowsSimulatedTest {
    /**
     * Builds a 4096 x 4096 VerticalConnectingPortal spanning x and z and adds it straight to the
     * level's global portal storage, which the caller must undo. A positive normalY gives a floor
     * at y = -64 with its second axis along -z. Otherwise it gives a ceiling at y = 256 with that
     * axis along +z. Flipping that axis flips the portal's normal between the two.
     */
    private static Portal connector(ServerLevel level, double normalY) {
        Portal portal = new VerticalConnectingPortal(VerticalConnectingPortal.ENTITY_TYPE, level);
        portal.setOriginPos(new Vec3(0, normalY > 0 ? -64 : 256, 0));
        portal.setOrientation(new Vec3(1, 0, 0), new Vec3(0, 0, normalY > 0 ? -1 : 1));
        portal.setSize(4096, 4096);
        GlobalPortalStorage.get(level).data.add(portal);
        return portal;
    }

    @Test
    void theEndSeaIsGoneWhereItsSideIsStacked() {
        ServerLevel end = TestGame.get().server().getLevel(Level.END);
        // The sea is installed before any connector exists, so only the storage changes decide
        // whether a lookup reports it.
        EndSeaPhysicsData.put(Level.END, new EndSeaPhysics(-0.5));
        Portal floor = connector(end, 1);
        Portal ceiling = null;
        try {
            // A negative gradient looks at the ceiling: a floor connector leaves the sea.
            assertNotNull(EndSeaPhysicsData.of(end));
            // The ceiling stacks the side the sea lies towards, so the same lookup must now come
            // back null.
            ceiling = connector(end, -1);
            assertNull(EndSeaPhysicsData.of(end));
        } finally {
            GlobalPortalStorage.get(end).data.remove(floor);
            // If the first assertion failed, ceiling is still null at this point.
            GlobalPortalStorage.get(end).data.remove(ceiling);
            // Clears the End's sea so other tests in this JVM see none.
            EndSeaPhysicsData.put(Level.END, null);
        }
    }

    @Test
    void colorwheelShadowsInPortalViewsFollowTheOption() {
        Minecraft minecraft = Minecraft.getInstance();
        // Joining makes minecraft.level the client level that the dispatcher and the portal below
        // are taken from.
        minecraft.joinLocalServer(TestGame.get().player());
        ClientLevel level = minecraft.level;
        VisualizationManagerImpl.RenderDispatcher dispatcher = VisualizationManagerImpl.get(level).renderDispatcher();
        // A same-dimension portal 100 blocks along +x; only its layer is pushed, and nothing is
        // drawn through it.
        Portal portal = PortalViewScene.portal(level, new Vec3(0.5, 70.5, 0), level.dimension(), new Vec3(100.5, 70.5, 0));
        IPConfig config = IPConfig.getConfig();
        config.portalViewShadows = IPGlobal.PortalViewShadows.terrainOnly;
        // Passes are counted relative to this baseline, since earlier tests may already have run
        // the dispatcher.
        int passes = dispatcher.passes();
        try {
            ClrwlSafeFlwImpl.INSTANCE.submitShadowRenderContext(level);
            assertEquals(passes + 1, dispatcher.passes(), "outside portal views the pack's shadows stand");
            // With a layer pushed, PortalRendering reports a portal pass, so the next submission
            // counts as inside a portal view.
            PortalRendering.pushPortalLayer(portal);
            ClrwlSafeFlwImpl.INSTANCE.submitShadowRenderContext(level);
            // Under terrainOnly the submission inside the view adds no pass, so the count stays at
            // baseline + 1.
            assertEquals(passes + 1, dispatcher.passes());
            config.portalViewShadows = IPGlobal.PortalViewShadows.full;
            ClrwlSafeFlwImpl.INSTANCE.submitShadowRenderContext(level);
            assertEquals(passes + 2, dispatcher.passes());
        } finally {
            // The layer is popped only if it was pushed, so an early failure does not pop a layer
            // that was never there.
            if (PortalRendering.isRendering()) {
                PortalRendering.popPortalLayer();
            }
            // full is restored because the other tests expect it.
            config.portalViewShadows = IPGlobal.PortalViewShadows.full;
            PortalViewScene.tearDown(portal);
        }
    }
}
