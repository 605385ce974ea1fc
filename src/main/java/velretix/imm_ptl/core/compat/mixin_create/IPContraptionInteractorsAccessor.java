/*
 * Reads the interactors map of Create's Contraption, keyed by local BlockPos; the elevator portal
 * mixin checks it to leave blocks with an interaction behaviour to Create.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.content.contraptions.Contraption;

import java.util.Map;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = Contraption.class, remap = false)
public interface IPContraptionInteractorsAccessor {
    @Accessor("interactors")
    Map<BlockPos, MovingInteractionBehaviour> ip_getInteractors();
}
