/*
 * The crack stages a level renderer keeps for the blocks being broken in its level, read by
 * MixinLevelRenderer_StraddleFarHalf to draw a projected ship's cracks.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.SortedSet;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.server.level.BlockDestructionProgress;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelRenderer.class)
public interface IPLevelRendererDestructionAccessor {
    @Accessor("destructionProgress")
    Long2ObjectMap<SortedSet<BlockDestructionProgress>> ip_getDestructionProgress();
}
