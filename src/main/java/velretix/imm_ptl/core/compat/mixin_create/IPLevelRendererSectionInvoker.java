/*
 * Marks a section of a level renderer dirty through its private four-argument setSectionDirty, so
 * the caller can say whether the rebuild is important (done on the main thread).
 */
package velretix.imm_ptl.core.compat.mixin_create;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LevelRenderer.class)
public interface IPLevelRendererSectionInvoker {
	@Invoker("setSectionDirty")
	void ip$setSectionDirty(int sectionX, int sectionY, int sectionZ, boolean reRenderOnMainThread);
}
