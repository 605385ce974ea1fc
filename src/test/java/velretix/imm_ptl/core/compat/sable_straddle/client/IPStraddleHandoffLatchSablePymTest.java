/*
 * Checks that, with Pym loaded, a ship whose slot removal the hand-off latch holds keeps drawing
 * at the scale it had when held. It also checks that the scale snap requested after the hold
 * leaves no interpolation snap to consume.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misterblusky9.pym.internal.scale.ScaleState;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestShips;

/** With Pym, a ship's copy held through a hand-off keeps the scale it was held at and takes no snap. */
@Tag("sable-pym")
class IPStraddleHandoffLatchSablePymTest {
    @Test
    void aHeldCopyIsDrawnAtItsHeldScaleAndDoesNotSnap() {
        ClientSubLevel ship = TestShips.clientShipInSession(100_300);
        // The latch must accept the hold for the slot at plot chunk (100_300, 0) before the scale
        // changes.
        assertTrue(IPStraddleHandoffLatch.deferRemoval(Minecraft.getInstance().level, 100_300, 0));
        ship.logicalPose().scale().set(2, 2, 2);
        ScaleState.snap(ship.getUniqueId());

        Minecraft.getInstance().tick();
        // Scale 2 was set only after the hold, so after one tick the client scale must still be 1.
        assertEquals(1, ScaleState.getClientScale(ship), 1e-9);
        ScaleState.snap(ship.getUniqueId());
        // A snap asked for while the copy is held must give nothing to consume.
        assertEquals(false, ScaleState.consumeClientInterpolationSnap(ship.getUniqueId()));
    }
}
