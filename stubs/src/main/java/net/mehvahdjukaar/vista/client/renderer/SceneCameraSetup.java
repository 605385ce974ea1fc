// Stand-in for Vista's scene camera setup: where a viewfinder's camera stands and where it looks.
package net.mehvahdjukaar.vista.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

public record SceneCameraSetup(Vec3 position, float yRot, float xRot) {
    public void apply(Camera camera) {
        camera.setPosition(position);
        camera.setRotation(yRot, xRot);
    }
}
