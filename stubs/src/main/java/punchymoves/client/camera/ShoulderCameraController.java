// Stand-in for Punchy Moves' shoulder camera: from how close the camera is to the local player's
// eyes it decides, before the entities of each level drawn, whether the player's own model is
// skipped and how transparent it is drawn.
package punchymoves.client.camera;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "punchy_moves", dist = Dist.CLIENT)
public final class ShoulderCameraController {
    /** Closer than this the camera is inside the player's model, which is then skipped. */
    private static final double HIDE_DISTANCE = 0.5;
    /** From this distance on the model is drawn opaque. */
    private static final double OPAQUE_DISTANCE = 2.0;

    private static boolean avatarHidden;
    private static float avatarAlpha = 1.0F;

    public ShoulderCameraController() {
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, event -> {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) {
                updateLocalAvatarCameraVisibility();
            }
        });
    }

    public static void updateLocalAvatarCameraVisibility() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        double distance = minecraft.gameRenderer.getMainCamera().getPosition().distanceTo(player.getEyePosition());
        avatarHidden = distance < HIDE_DISTANCE;
        avatarAlpha = (float) Math.min(1.0, distance / OPAQUE_DISTANCE);
    }

    public static boolean shouldSkipLocalAvatarForCameraCollision() {
        return avatarHidden;
    }

    public static float localAvatarAlpha() {
        return avatarAlpha;
    }
}
