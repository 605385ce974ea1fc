/*
 * Reads the controllerPos field and writes the prevAngle field of Create's
 * ControlledContraptionEntity.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ControlledContraptionEntity.class, remap = false)
public interface IPControlledContraptionAccessor {
    @Accessor("controllerPos")
    BlockPos ip_getControllerPos();
    
    @Accessor("prevAngle")
    void ip_setPrevAngle(float prevAngle);
}
