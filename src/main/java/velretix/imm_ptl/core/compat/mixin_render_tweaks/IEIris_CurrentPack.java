/*
 * Provides a static setter for the static currentPack field of Iris, so other code can replace the
 * active shader pack.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.shaderpack.ShaderPack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = Iris.class, remap = false)
public interface IEIris_CurrentPack {
	@Accessor("currentPack")
	static void ip_setCurrentPack(ShaderPack pack) {
		// Mixin supplies the real body; the throw only satisfies the compiler.
		throw new AssertionError();
	}
}
