/*
 * The engine and the parent of a Flywheel embedding; the Flywheel twin of
 * IPColorwheelEmbeddedAccessor.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import dev.engine_room.flywheel.api.backend.Engine;
import dev.engine_room.flywheel.backend.engine.embed.EmbeddedEnvironment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = EmbeddedEnvironment.class, remap = false)
public interface IPEmbeddedEnvironmentAccessor {
    @Accessor("engine")
    Engine ip_getEngine();

    @Accessor("parent")
    EmbeddedEnvironment ip_getParent();
}
