package velretix.imm_ptl.core.compat.sable_straddle.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import toni.sodiumdynamiclights.DynamicLightSource;
import toni.sodiumdynamiclights.SodiumDynamicLights;

import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.compat.IPDynLightsSuppression;

/**
 * With Sable and both dynamic-lights mods, a light on the cut side of a straddling ship adds no
 * light in the ship's own world from the next frame on; a light on the kept side still does.
 */
@Tag("sable-lights")
class IPStraddleDynLightsTest {
    private record Light(double x, double y, double z) implements DynamicLightSource {
        @Override
        public double sdl$getDynamicLightX() {
            return x;
        }

        @Override
        public double sdl$getDynamicLightY() {
            return y;
        }

        @Override
        public double sdl$getDynamicLightZ() {
            return z;
        }

        @Override
        public int sdl$getLuminance() {
            return 15;
        }
    }

    @Test
    void aLightOnTheCutSideIsSuppressed() {
        TestShips.clientShipInSession(100_096);
        Minecraft minecraft = Minecraft.getInstance();
        Light kept = new Light(2, 82, -1);
        Light cut = new Light(2, 82, 1);
        SodiumDynamicLights.get().addLightSource(kept);
        SodiumDynamicLights.get().addLightSource(cut);

        minecraft.runTick(true);

        assertEquals(Set.of(cut), Set.copyOf(IPDynLightsSuppression.suppressed));
    }
}
