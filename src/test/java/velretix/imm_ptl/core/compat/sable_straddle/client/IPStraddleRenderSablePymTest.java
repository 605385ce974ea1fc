/*
 * Checks that, with Pym loaded, a ship straddling into the nether is drawn twice in a frame whose
 * camera sees it only through a portal. Its render data's wrapper must take light first from the
 * overworld, then from the nether. The test also checks the log line showing that Pym's ship
 * culling would have hidden the ship.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaSingleSubLevelRenderData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.q_misc_util.my_util.DQuaternion;

/** With Pym, the far half of a straddling ship, drawn through a portal where the camera does not see the ship, is not culled. */
@Tag("sable-pym")
class IPStraddleRenderSablePymTest {
    @Test
    void theFarHalfDrawnThroughAPortalIsNotCulled() {
        Minecraft.getInstance().joinLocalServer(TestGame.get().player());
        ClientLevel level = Minecraft.getInstance().level;
        ClientSubLevel ship = TestShips.clientStraddle(level, Level.NETHER, 100_098, DQuaternion.identity);
        // Render data must be built before it is cast to the vanilla single-sublevel type and its
        // wrapper is read.
        ship.updateRenderData();
        VanillaSingleSubLevelRenderData data = (VanillaSingleSubLevelRenderData) ship.getRenderData();
        List<ClientLevel> drawnIn = new ArrayList<>();
        // Each time the ship is drawn in this frame, the callback appends the level its wrapper
        // takes light from. Any extra or missing pass changes the list.
        String log = TestGame.logOf(() -> IPStraddleFarHalfLightSableTest.drawFrameThroughPortal(new Vec3(0.5, 80.5, -1.5),
            new Vec3(200, 80.5, 0), new Vec3(0.5, 81, -10), RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
            () -> drawnIn.add(data.getWrapper().lightLevel())));
        // The comparison keeps order: the overworld pass must come before the nether pass.
        assertEquals(List.of(level, ClientWorldLoader.getWorld(Level.NETHER)), drawnIn);
        // The log is captured during the frame, so this line must come from the drawing itself.
        assertTrue(log.toString().contains("[IPStraddle] Pym's ship culling would have hidden ship " + ship.getUniqueId()), log);
    }
}
