/*
 * Writes the interactionPos field of BlockHoldInteraction, so other code can set the BlockPos that
 * the interaction stores.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import dev.simulated_team.simulated.util.hold_interaction.BlockHoldInteraction;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = BlockHoldInteraction.class, remap = false)
public interface IPBlockHoldInteractionAccessor {
    @Accessor(value = "interactionPos", remap = false)
    void ip_setInteractionPos(BlockPos pos);
}
