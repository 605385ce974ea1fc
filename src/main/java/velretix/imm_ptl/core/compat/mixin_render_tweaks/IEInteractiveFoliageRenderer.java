/*
 * Exposes Interactive Foliage's static deactivate(Minecraft) method to this codebase through a
 * mixin invoker, with the target name kept unmapped.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

// Invoker for the static "deactivate" method of the Interactive Foliage renderer.
@Mixin(targets = "net.karto.mc2.mc2_interactivefoliage.gpu.GpuFoliageRenderer", remap = false)
public interface IEInteractiveFoliageRenderer {
	@Invoker("deactivate")
	static void ip_deactivate(Minecraft client) {
		// Mixin replaces this body with a call to the target method, so the throw is never reached
		// once applied.
		throw new RuntimeException();
	}
}
