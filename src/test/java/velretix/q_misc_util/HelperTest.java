/*
 * Checks that Helper's Vec3 put and get on a CompoundTag return exactly the same doubles, using
 * values that have no short decimal form.
 */
package velretix.q_misc_util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class HelperTest {
    @Test
    void vec3TagRoundTripsExactly() {
        CompoundTag tag = new CompoundTag();
        Vec3 v = new Vec3(0.1 + 0.2, -1e-300, Math.PI);
        Helper.putVec3d(tag, "pos", v);
        assertEquals(v, Helper.getVec3d(tag, "pos"));
    }
}
