// Stand-in for Minecraft's Frustum: the six planes of view x projection, tested against boxes
// relative to the camera position given to prepare.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {
    private final FrustumIntersection intersection = new FrustumIntersection();
    private final Matrix4f matrix;
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4f view, Matrix4f projection) {
        matrix = new Matrix4f(projection).mul(view);
        intersection.set(matrix);
    }

    public void prepare(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    public boolean isVisible(AABB box) {
        return intersection.testAab(
            (float) (box.minX - camX), (float) (box.minY - camY), (float) (box.minZ - camZ),
            (float) (box.maxX - camX), (float) (box.maxY - camY), (float) (box.maxZ - camZ));
    }

    public Matrix4f getMatrix() {
        return new Matrix4f(matrix);
    }
}
