/*
 * The bookkeeping of a Sable plot that IPSableClientPlotChunks edits when it replaces or drops a
 * chunk holder: the loaded holders, the holder array and the block entity actors.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = LevelPlot.class, remap = false)
public interface IPLevelPlotAccessor {
    @Accessor("loadedChunkList")
    List<PlotChunkHolder> ip_getLoadedChunkList();

    @Accessor("chunkHolders")
    PlotChunkHolder[] ip_getChunkHolders();

    @Accessor("blockEntityActors")
    Map<BlockPos, ?> ip_getBlockEntityActors();
}
