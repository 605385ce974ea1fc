/*
 * Reads two fields of Colorwheel's EmbeddedEnvironment: the ClrwlEngine it holds and its parent,
 * itself an EmbeddedEnvironment.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import dev.djefrey.colorwheel.engine.ClrwlEngine;
import dev.djefrey.colorwheel.engine.embed.EmbeddedEnvironment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = EmbeddedEnvironment.class, remap = false)
public interface IPColorwheelEmbeddedAccessor {
    @Accessor("engine")
    ClrwlEngine ip_getEngine();
    
    @Accessor("parent")
    EmbeddedEnvironment ip_getParent();
}
