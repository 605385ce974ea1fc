/*
 * Mixin turns this interface into a static getter and setter for PilotInput's static field active,
 * so other code can read or replace that block position.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.letitwalk.client.PilotInput;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Static accessors for PilotInput's currently active block position.
@Mixin(value = PilotInput.class, remap = false)
public interface IPPilotInputAccessor {
    @Accessor("active")
    static BlockPos ip_getActive() {
        // Never runs once the mixin is applied, because Mixin replaces the body.
        throw new AssertionError();
    }

    @Accessor("active")
    static void ip_setActive(BlockPos pos) {
        throw new AssertionError();
    }
}
