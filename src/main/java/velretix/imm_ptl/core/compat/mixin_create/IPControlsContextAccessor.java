/*
 * The contraption a player's held Create controls drive, read and replaced.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Targets the nested ControlsContext by its binary name with $, with remapping off.
 */
@Mixin(targets = "com.simibubi.create.content.contraptions.actors.trainControls.ControlsServerHandler$ControlsContext", remap = false)
public interface IPControlsContextAccessor {
    /**
     * Getter for the entity field.
     */
    @Accessor("entity")
    AbstractContraptionEntity ip_getEntity();

    /**
     * Setter for the same field; storing another entity changes which contraption the held
     * controls drive.
     */
    @Accessor("entity")
    void ip_setEntity(AbstractContraptionEntity entity);
}
