// Stand-in for Iris's ShadowRenderer: the shadow pass of a pack. Each pass builds its culling frustum
// from the view and projection and keeps which phases it drew, as the pack's directives allow. It
// draws nothing; with Colorwheel loaded, each pass submits the level's Flywheel visuals to it.
package net.irisshaders.iris.shadows;

import net.irisshaders.iris.shaderpack.ShaderPack;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public class ShadowRenderer {
    public static boolean ACTIVE = false;

    private final boolean shouldRenderTerrain;
    private final boolean shouldRenderTranslucent;
    private final boolean shouldRenderEntities;
    private final boolean shouldRenderPlayer;
    private final boolean shouldRenderBlockEntities;
    private final boolean shouldRenderLightBlockEntities;
    private final Matrix4f shadowView = new Matrix4f().lookAt(0, 100, 0, 0, 0, 0, 0, 0, -1);
    private final Matrix4f shadowProjection = new Matrix4f().ortho(-160, 160, -160, 160, 0.05F, 256);
    /** What the last pass drew: terrain, translucent, entities, player, block entities, light block entities. */
    private final boolean[] drawn = new boolean[6];
    private Matrix4f lastCullingMatrix = new Matrix4f();

    public ShadowRenderer(ShaderPack pack) {
        java.util.Properties p = pack.getProperties();
        shouldRenderTerrain = !"false".equals(p.getProperty("shadowTerrain"));
        shouldRenderTranslucent = !"false".equals(p.getProperty("shadowTranslucent"));
        shouldRenderEntities = !"false".equals(p.getProperty("shadowEntities"));
        shouldRenderPlayer = !"false".equals(p.getProperty("shadowPlayer"));
        shouldRenderBlockEntities = !"false".equals(p.getProperty("shadowBlockEntities"));
        shouldRenderLightBlockEntities = !"false".equals(p.getProperty("shadowLightBlockEntities"));
    }

    private Frustum createShadowFrustum() {
        Matrix4fc projection = shadowProjection;
        lastCullingMatrix = projection.mul(shadowView, new Matrix4f());
        return new Frustum(new Matrix4f(), lastCullingMatrix);
    }

    public void renderShadows() {
        ACTIVE = true;
        try {
            createShadowFrustum();
            drawn[0] = shouldRenderTerrain;
            drawn[1] = shouldRenderTranslucent;
            drawn[2] = shouldRenderEntities;
            drawn[3] = shouldRenderPlayer;
            drawn[4] = shouldRenderBlockEntities;
            drawn[5] = shouldRenderLightBlockEntities;
            // Colorwheel's part: the level's Flywheel visuals go into the shadow map.
            if (net.neoforged.fml.loading.LoadingModList.get() != null
                && net.neoforged.fml.loading.LoadingModList.get().getModFileById("colorwheel") != null
                && net.minecraft.client.Minecraft.getInstance().level != null) {
                dev.djefrey.colorwheel.ClrwlSafeFlwImpl.INSTANCE.submitShadowRenderContext(net.minecraft.client.Minecraft.getInstance().level);
            }
        } finally {
            ACTIVE = false;
        }
    }

    public boolean[] getDrawnPhases() {
        return drawn.clone();
    }

    /** The view-projection the last pass culled with. */
    public Matrix4f getCullingMatrix() {
        return new Matrix4f(lastCullingMatrix);
    }
}
