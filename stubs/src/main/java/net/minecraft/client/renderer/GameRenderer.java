// Stand-in for Minecraft's GameRenderer: holds the main camera, the lightmap and the far plane; a
// frame sets the camera up at the camera entity and has the level renderer draw the level. It
// draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class GameRenderer {
    private static final float FOV_DEGREES = 70;

    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public Camera getMainCamera() {
        return mainCamera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    /** The far plane: four times the render distance in blocks. */
    public float getDepthFar() {
        return Minecraft.getInstance().options.getEffectiveRenderDistance() * 16 * 4.0F;
    }

    /** One frame: the level, when there is one and it is to be drawn. */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        Minecraft minecraft = Minecraft.getInstance();
        if (net.irisshaders.iris.Iris.isLoaded()) {
            net.irisshaders.iris.uniforms.SystemTimeUniforms.COUNTER.beginFrame();
        }
        com.seibel.distanthorizons.core.api.internal.ClientApi.INSTANCE.onFrameStart();
        if (renderLevel && minecraft.level != null) {
            renderLevel(deltaTracker);
        }
    }

    public void renderLevel(DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.cameraEntity != null) {
            mainCamera.setup(minecraft.level, minecraft.cameraEntity, false, false, deltaTracker.getGameTimeDeltaPartialTick(true));
        }
        Matrix4f projection = getProjectionMatrix();
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
        Matrix4f modelView = new Matrix4f().rotation(mainCamera.rotation().conjugate(new Quaternionf()));
        minecraft.levelRenderer.renderLevel(deltaTracker, false, mainCamera, this, lightTexture, modelView, projection);
    }

    public Matrix4f getProjectionMatrix() {
        return new Matrix4f().perspective((float) Math.toRadians(FOV_DEGREES), 854F / 480F, 0.05F, getDepthFar());
    }
}
