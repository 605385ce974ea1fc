/*
 * The portal layers the current render pass is nested in: the portal renderer pushes a portal
 * before drawing the view behind it and pops it after. The camera of each layer is the outer
 * camera carried through that portal.
 */
package velretix.imm_ptl.core.render.context_management;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.CHelper;
import velretix.imm_ptl.core.portal.Mirror;
import velretix.imm_ptl.core.portal.Portal;
import velretix.q_misc_util.my_util.Plane;

public final class PortalRendering {
    private static final List<Portal> LAYERS = new ArrayList<>();
    private static final List<Portal> LAYERS_VIEW = Collections.unmodifiableList(LAYERS);
    private static final List<Vec3> CAMERAS = new ArrayList<>();

    private PortalRendering() {
    }

    /** Enters the view behind the portal, from the current rendering camera. */
    public static void pushPortalLayer(Portal portal) {
        Vec3 camera = getRenderingCameraPos();
        LAYERS.add(portal);
        CAMERAS.add(portal.transformPoint(camera));
    }

    public static void popPortalLayer() {
        LAYERS.remove(LAYERS.size() - 1);
        CAMERAS.remove(CAMERAS.size() - 1);
    }

    public static boolean isRendering() {
        return !LAYERS.isEmpty();
    }

    /** 0 outside portal views, 1 inside the first portal, and so on. */
    public static int getPortalLayer() {
        return LAYERS.size();
    }

    /** The layers, outermost first. */
    public static List<Portal> getPortalLayersView() {
        return LAYERS_VIEW;
    }

    /** The innermost portal being rendered. */
    public static Portal getRenderingPortal() {
        return LAYERS.get(LAYERS.size() - 1);
    }

    /** Where the camera is in the world being drawn now. */
    public static Vec3 getRenderingCameraPos() {
        return CAMERAS.isEmpty() ? CHelper.getCurrentCameraPos() : CAMERAS.get(CAMERAS.size() - 1);
    }

    /** The plane that cuts away what lies before the innermost portal's destination; kept side positive. */
    @Nullable
    public static Plane getActiveClippingPlane() {
        return isRendering() ? getRenderingPortal().getInnerClipping() : null;
    }

    public static boolean isRenderingOddNumberOfMirrors() {
        int mirrors = 0;
        for (Portal portal : LAYERS) {
            if (portal instanceof Mirror) {
                mirrors++;
            }
        }
        return mirrors % 2 == 1;
    }
}
