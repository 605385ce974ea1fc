/*
 * The contraption a Create client contraption draws.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.render.ClientContraption;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor interface mixed into Create's ClientContraption; a client contraption cast to it
 * exposes the field below.
 */
@Mixin(value = ClientContraption.class, remap = false)
public interface IPClientContraptionAccessor {
    /**
     * Generated getter for the contraption field, returned as it is held.
     */
    @Accessor("contraption")
    Contraption ip_getContraption();
}
