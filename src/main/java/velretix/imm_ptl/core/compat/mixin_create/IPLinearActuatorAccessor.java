/*
 * Writes the lastException field of Create's LinearActuatorBlockEntity, letting other code set the
 * AssemblyException stored there.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.contraptions.piston.LinearActuatorBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = LinearActuatorBlockEntity.class, remap = false)
public interface IPLinearActuatorAccessor {
    @Accessor("lastException")
    void ip_setLastException(AssemblyException exception);
}
