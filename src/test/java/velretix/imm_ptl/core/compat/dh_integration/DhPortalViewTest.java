/*
 * Checks that Distant Horizons LODs appear in a nether portal view and are clipped, fogged and
 * culled to match that view. Each test runs one frame from an overworld camera looking towards -z
 * at a portal into the nether. It then reads the second LOD render that ClientApi recorded, which
 * is the one for the portal's nether view. setUp loads nether chunks around the destination before
 * building the portal, and tearDown removes the portal and sets the view distance back to 0.
 */
package velretix.imm_ptl.core.compat.dh_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seibel.distanthorizons.api.enums.rendering.EDhApiFogFalloff;
import com.seibel.distanthorizons.core.api.internal.ClientApi;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.platform_specific.IPConfig;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.PortalViewScene;

/**
 * Frames with Distant Horizons drawing LODs and a portal in view.
 */
@Tag("render-mods")
class DhPortalViewTest {
    private final Minecraft minecraft = Minecraft.getInstance();
    private final IPConfig config = IPConfig.getConfig();
    private Portal portal;

    @BeforeEach
    void setUp() {
        TestGame.get();
        // 1000 >> 4 is 62, the chunk holding block x 1000; eight chunks around it are loaded each
        // way.
        PortalViewScene.loadChunks(ClientWorldLoader.getWorld(Level.NETHER), 1000 >> 4, 0, 8);
        portal = PortalViewScene.intoTheNether();
    }

    @AfterEach
    void tearDown() {
        PortalViewScene.tearDown(portal);
        config.portalViewDistance = 0;
    }

    /** The LOD render of the portal view in a frame from the camera, looking towards -z. */
    private ClientApi.LodRender portalViewLods(Vec3 camera) {
        PortalViewScene.frame(camera);
        List<ClientApi.LodRender> renders = ClientApi.INSTANCE.getRenders();
        // Exactly two renders are expected, the player's overworld and then the nether view, so
        // index 1 is always the portal's.
        assertEquals(List.of(Level.OVERWORLD, Level.NETHER), renders.stream().map(ClientApi.LodRender::dimension).toList());
        return renders.get(1);
    }

    private static boolean hasColumn(ClientApi.LodRender render, int minX, int minZ) {
        // Each column is an int array whose first two entries are compared with the wanted minimum
        // x and z.
        return render.columns().stream().anyMatch(c -> c[0] == minX && c[1] == minZ);
    }

    @Test
    void lodsAreDrawnInPortalViews() {
        assertFalse(portalViewLods(new Vec3(0, 71, 10)).columns().isEmpty());
    }

    @Test
    void theLodNearClipEndsWhereTheViewsTerrainDoes() {
        ClientApi.LodRender render = portalViewLods(new Vec3(0, 71, 10));
        // Eight loaded chunks each way from the destination; the camera 10 blocks from it.
        double drawn = 7 * 16 - 16 * Math.sqrt(2);
        // Half the diagonal of a 4 x 4 square, about 2.83.
        double radius = Math.hypot(4, 4) / 2;
        // hypot(1, 10) ≈ 10.05, so covered ≈ 10.05 - 2.83 + 89.37 - 2.83 ≈ 93.77, and the expected
        // near clip is ≈ 62.51.
        double covered = Math.hypot(1, 10) - radius + drawn - radius;
        assertEquals(covered / 1.5, render.nearClip(), 1e-3);
    }

    @Test
    void portalViewsWithoutShadersGetLodFog() {
        // 12 chunks is 192 blocks, which gives the 192 in the fog end below.
        config.portalViewDistance = 12;
        ClientApi.LodRender render = portalViewLods(new Vec3(0, 71, 50));
        // Far from the portal the LOD fog is full, ending at the view's reach: 50 + 12 chunks.
        assertEquals((50 + 192) / 2048.0, render.fog().getFarFogEndPercent(), 2e-4);
        // Besides the end percent ((50 + 192) / 2048 ≈ 0.1182), the falloff must be linear.
        assertEquals(EDhApiFogFalloff.LINEAR, render.fog().getFarFogFalloff());
    }

    @Test
    void lodsOutsideThePortalsViewAreCulled() {
        ClientApi.LodRender render = portalViewLods(new Vec3(0, 71, 10));
        assertTrue(hasColumn(render, 960, -128), "seen through the portal");
        // Both columns share minZ -128 and differ only in x (960 against 1088), so this checks the
        // view's reach along x.
        assertFalse(hasColumn(render, 1088, -128), "beside what the portal shows");
        config.portalViewDistance = 4;
        // The option is read when the frame runs, so the change made above applies to this second
        // frame.
        assertTrue(portalViewLods(new Vec3(0, 71, 50)).columns().isEmpty(), "all culled under a view distance cut");
    }
}
