/*
 * Checks that without Pehkui, a portal scaling by 2 doubles the mob's scale attribute, and
 * getIPortalScaling reports that same 2.
 */
package velretix.imm_ptl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

class ScaleUtilsTest {
    @Test
    void withoutPehkuiAScalingPortalDoublesTheScaleAttribute() {
        LivingEntity moved = TestMob.carriedThroughScalingPortal(TestGame.get().server());
        assertEquals(2.0, ScaleUtils.getAttributePortalScaling(moved));
        assertEquals(2.0, ScaleUtils.getIPortalScaling(moved));
    }
}
