// Stand-in for Vista's level renderer: draws the level into a feed's canvas from the viewfinder's
// camera, through the client's level renderer (which draws nothing).
package net.mehvahdjukaar.vista.client.renderer;

import net.mehvahdjukaar.vista.client.textures.perspective.PerspectiveTexture;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class VistaLevelRenderer {
    private VistaLevelRenderer() {
    }

    public static void doRender(Minecraft minecraft, PerspectiveTexture texture, BlockEntity blockEntity,
                                SceneCameraSetup setup, float fov, boolean applyPostChain,
                                @Nullable Matrix4f customProjection, @Nullable Vec3 cameraBfsPosOverride,
                                @Nullable Integer renderDistanceOverride) {
        Camera camera = new Camera();
        setup.apply(camera);
        float aspect = (float) texture.getRenderTarget().width / texture.getRenderTarget().height;
        Matrix4f projection = customProjection != null ? customProjection
            : new Matrix4f().perspective((float) Math.toRadians(fov), aspect, 0.05F, minecraft.gameRenderer.getDepthFar());
        renderLevel(minecraft, camera, projection);
    }

    private static void renderLevel(Minecraft minecraft, Camera camera, Matrix4f projection) {
        Matrix4f view = new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf()));
        minecraft.levelRenderer.renderLevel(DeltaTracker.of(1), false, camera, minecraft.gameRenderer,
            minecraft.gameRenderer.lightTexture(), view, projection);
    }
}
