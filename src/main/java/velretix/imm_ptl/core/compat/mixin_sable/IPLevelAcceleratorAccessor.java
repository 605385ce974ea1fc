/*
 * The level a Sable LevelAccelerator reads, for the straddle cut in entity collision.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.util.LevelAccelerator;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = LevelAccelerator.class, remap = false)
public interface IPLevelAcceleratorAccessor {
    @Accessor("level")
    Level ip_getLevel();
}
