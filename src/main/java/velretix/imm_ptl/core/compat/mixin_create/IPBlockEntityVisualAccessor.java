/*
 * Reads the blockEntity field of Flywheel's AbstractBlockEntityVisual, giving the BlockEntity that
 * a visual holds.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = AbstractBlockEntityVisual.class, remap = false)
public interface IPBlockEntityVisualAccessor {
    @Accessor("blockEntity")
    BlockEntity ip_getBlockEntity();
}
