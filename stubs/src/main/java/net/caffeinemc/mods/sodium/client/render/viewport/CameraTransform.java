// Stand-in for Sodium's CameraTransform: the camera position a viewport culls from.
package net.caffeinemc.mods.sodium.client.render.viewport;

public final class CameraTransform {
    public final double x;
    public final double y;
    public final double z;

    public CameraTransform(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
