/*
 * Changes the returned preferred axis of a rotated pillar kinetic block so IPCreatePortalShafts
 * can replace it based on the level and position being placed at.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets the preferred axis of a placed pillar block follow shafts across portals.
 */
@Mixin(value = RotatedPillarKineticBlock.class, remap = false)
public class MixinRotatedPillarKineticBlock_PortalShafts {

    @ModifyReturnValue(method = "getPreferredAxis", at = @At("RETURN"), require = 1)
    private static Direction.Axis ip_shaftAcrossPortal(
        Direction.Axis original, BlockPlaceContext context
    ) {
        // Receives the original axis along with the level and clicked position taken from the
        // placement context.
        return velretix.imm_ptl.core.compat.create_integration.IPCreatePortalShafts.preferredAxis(
            original, context.getLevel(), context.getClickedPos()
        );
    }
}
