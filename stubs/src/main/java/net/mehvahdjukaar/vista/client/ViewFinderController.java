// Stand-in for Vista's viewfinder controller: while the player looks through a viewfinder, the
// camera is set up at the viewfinder's lens; setupCamera answers whether it moved the camera.
package net.mehvahdjukaar.vista.client;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ViewFinderController {
    @Nullable
    private static Vec3 lens;

    private ViewFinderController() {
    }

    /** Starts (or, with null, stops) looking through the viewfinder whose lens is there. */
    public static void lookThrough(@Nullable Vec3 viewFinderLens) {
        lens = viewFinderLens;
    }

    public static boolean setupCamera(Camera camera) {
        if (lens == null) {
            return false;
        }
        camera.setPosition(lens);
        return true;
    }
}
