/*
 * Checks that frames drawn after /tp use the teleported position and yaw. The test lights an
 * obsidian frame at z 600 with fire and stands the player at z 608 facing yaw 0 (+z, away from the
 * frame) and then yaw 180 (-z, towards it). After each turn it records whether a portal view was
 * drawn.
 */
package velretix.imm_ptl.core.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.render.renderer.PortalRenderer;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;

/** The frames after /tp are drawn from where the command put the player and the way it turned it. */
class TeleportedViewTest {
    @Test
    void aPlayerTurnedTowardsAPortalSeesItsView() {
        ServerTeleportationManager.of(TestGame.get().server()).forceTeleportPlayer(TestGame.get().player(), Level.OVERWORLD, new Vec3(0.5, 64, 0.5));
        TestGame.run("/fill 600 64 600 603 68 600 minecraft:obsidian", "/fill 601 65 600 602 67 600 minecraft:air",
            "/setblock 601 65 600 minecraft:fire");
        List<Boolean> drawn = new ArrayList<>();
        // Three ticks per yaw so the lit portal and the new view both reach a rendered frame
        // before it is read.
        for (String yaw : new String[] {"0", "180"}) {
            TestGame.run("/tp 601.5 64 608 " + yaw + " 0", "tick 3");
            drawn.add(PortalRenderer.getViewsLastFrame() > 0);
        }
        // Puts the player back at the spawn point for the tests that follow.
        TestGame.run("/tp 0.5 64 0.5 0 0", "tick");
        assertEquals(List.of(false, true), drawn, "facing away, then facing the portal");
    }
}
