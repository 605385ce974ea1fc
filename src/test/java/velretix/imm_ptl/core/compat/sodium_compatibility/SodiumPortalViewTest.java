/*
 * Renders client frames with Sodium drawing terrain and checks, through the section render lists
 * and the layers Sodium records as drawn, how a portal into the nether changes the work. Each test
 * loads overworld chunks near the origin and nether chunks near block x 1000, opens the portal
 * scene, and removes it afterwards. Culling behind the portal, the view-distance cut on the nether
 * search, and the redraw of translucent layers inside portal views under a shader pack are each
 * checked after a frame from a chosen camera.
 */
package velretix.imm_ptl.core.compat.sodium_compatibility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.SortedRenderLists;
import net.irisshaders.iris.Iris;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.compat.mixin.sodium.IESodiumWorldRenderer;
import velretix.imm_ptl.core.platform_specific.IPConfig;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.PortalViewScene;

/**
 * Frames with Sodium drawing the terrain and a portal in view.
 */
@Tag("render-mods")
class SodiumPortalViewTest {
    private final Minecraft minecraft = Minecraft.getInstance();
    private final IPConfig config = IPConfig.getConfig();
    private ClientLevel overworld;
    private ClientLevel nether;
    private Portal portal;

    @BeforeEach
    void setUp() {
        TestGame.get();
        overworld = minecraft.level;
        nether = ClientWorldLoader.getWorld(Level.NETHER);
        PortalViewScene.loadChunks(overworld, 0, 0, 8);
        // 1000 >> 4 is chunk 62, the column holding block x 1000, loaded with a radius of 8 chunks
        // around it.
        PortalViewScene.loadChunks(nether, 1000 >> 4, 0, 8);
        portal = PortalViewScene.intoTheNether();
    }

    @AfterEach
    void tearDown() {
        PortalViewScene.tearDown(portal);
        // A portalViewDistance of 0 is the uncut state the first search assertion relies on, so a
        // test that sets a cut must not leave it behind.
        config.portalViewDistance = 0;
    }

    private static void frame(Vec3 camera) {
        PortalViewScene.frame(camera);
    }

    private SodiumWorldRenderer sodium(ClientLevel level) {
        // The overworld is drawn by the main level renderer, and every other dimension by the
        // renderer ClientWorldLoader keeps for it.
        return (level == overworld ? minecraft.levelRenderer : ClientWorldLoader.getWorldRenderer(level.dimension()))
            .getSodiumRenderer();
    }

    private SortedRenderLists lists(ClientLevel level) {
        SodiumWorldRenderer renderer = sodium(level);
        // The mixin accessor exposes the section manager, whose lists hold the sections chosen for
        // the last frame.
        return ((IESodiumWorldRenderer) renderer).ip_getRenderSectionManager().getRenderLists();
    }

    @Test
    void sectionsHiddenBehindAPortalAreDropped() {
        frame(new Vec3(0, 71, 30));
        // Section 0, 4, -3 spans blocks x 0 to 15, y 64 to 79 and z -48 to -33, on the far side of
        // the portal from both camera spots.
        assertTrue(lists(overworld).contains(0, 4, -3), "far from the portal the section is drawn");
        frame(new Vec3(0, 71, 2));
        assertFalse(lists(overworld).contains(0, 4, -3), "the portal view covers it");
        // Section 1, 4, -2 covers x 16 to 31, beside the portal's area, so only part of it is
        // hidden and it is kept.
        assertTrue(lists(overworld).contains(1, 4, -2), "a section partly beside the portal stays");
    }

    @Test
    void thePortalViewDistanceCapsTheSearchDistance() {
        frame(new Vec3(0, 71, 50));
        // Section 68, 4, -2 starts at block x 1088, about a hundred blocks along x from the nether
        // side near 1000.
        assertTrue(lists(nether).contains((1000 >> 4) + 6, 4, -2), "without a cut, 100 blocks off is searched");
        config.portalViewDistance = 1;
        frame(new Vec3(0, 71, 50));
        // With a distance of 1 that far section drops out, while chunk 62, close to the
        // destination, is still searched.
        assertFalse(lists(nether).contains((1000 >> 4) + 6, 4, -2), "past the cut of 66 blocks");
        assertTrue(lists(nether).contains(1000 >> 4, 4, 1), "near the camera");
    }

    /** A frame from the camera with a plain shader pack in use. */
    private static void frameWithPack(Vec3 camera) throws IOException {
        // A pack named plain is made as an empty shaders directory and selected by name in the
        // properties file.
        Path pack = FMLPaths.GAMEDIR.get().resolve("shaderpacks/plain/shaders");
        Files.createDirectories(pack);
        Path properties = FMLPaths.CONFIGDIR.get().resolve("iris.properties");
        Files.writeString(properties, "enableShaders=true\nshaderPack=plain\n");
        Iris.reload();
        try {
            frame(camera);
        } finally {
            // Deleting the properties and reloading run in finally, so the next frame draws
            // without the pack even if this one throws.
            Files.delete(properties);
            Iris.reload();
        }
    }

    @Test
    void aNestedViewRedrawsTheOuterLayersNearTranslucents() throws IOException {
        Portal nested = PortalViewScene.portal(nether, new Vec3(1000, 70, -10), Level.OVERWORLD, new Vec3(0, 70, -40));
        try {
            frameWithPack(new Vec3(0, 71, 10));
        } finally {
            // The drawn layers read below were recorded during the frame, so the nested portal
            // need not outlive it.
            nested.discard();
        }
        // The nether's pass is the outer layer of the nested view: drawn again inside it, clipped
        // by the outer portal's plane too.
        List<SodiumWorldRenderer.DrawnLayer> translucent = sodium(nether).getDrawnLayers().stream().filter(layer -> layer.type() == RenderType.translucent()).toList();
        assertEquals(2, translucent.size(), "in the portal view, then again inside the nested one");
        // The second draw carries a scissor, limiting it to the nested view's screen area.
        assertNotNull(translucent.get(1).scissor());
        // The outer portal's clip plane is GL clip plane 1, and it must be switched off once the
        // nested pass ends.
        assertFalse(org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_CLIP_PLANE1), "the outer clip plane is off again");
    }

    @Test
    void nearbyTranslucentTerrainIsRedrawnInsideTheView() throws IOException {
        // From z 10 the camera looks into the portal near the origin, so the overworld's
        // translucent layer is drawn a second time for the portal view.
        frameWithPack(new Vec3(0, 71, 10));
        List<SodiumWorldRenderer.DrawnLayer> translucent = sodium(overworld).getDrawnLayers().stream().filter(layer -> layer.type() == RenderType.translucent()).toList();
        assertEquals(2, translucent.size(), "the player's view, then again inside the portal view");
        assertNotNull(translucent.get(1).scissor(), "limited to the portal's screen area");
        assertTrue(translucent.get(1).sections() < translucent.get(0).sections(), "only the regions near the portal");
    }
}
