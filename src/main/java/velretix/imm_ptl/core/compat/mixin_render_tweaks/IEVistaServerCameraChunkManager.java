/*
 * Gives static access to two parts of Vista's ServerCameraChunkManager: its map of loaded TV block
 * entities per dimension, and its findViewFinderShownBy lookup that resolves the view finder
 * position a TV shows, given the broadcasts and the server.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import java.util.Map;
import java.util.Set;

import net.mehvahdjukaar.vista.common.broadcast.BroadcastManager;
import net.mehvahdjukaar.vista.common.chunk_tracking.ServerCameraChunkManager;
import net.mehvahdjukaar.vista.common.tv.TVBlockEntity;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = ServerCameraChunkManager.class, remap = false)
public interface IEVistaServerCameraChunkManager {
	/**
	 * Returns the field's map object itself, not a copy, so edits through it change the manager's
	 * own tracking.
	 */
	@Accessor("loadedTvsByDimension")
	static Map<ResourceKey<Level>, Set<TVBlockEntity>> ip_getLoadedTvs() {
		throw new AssertionError();
	}
	
	/**
	 * The throwing body is replaced by Mixin with a call to the target static method with the same
	 * parameters.
	 */
	@Invoker("findViewFinderShownBy")
	static GlobalPos ip_findViewFinderShownBy(
		TVBlockEntity tv, BroadcastManager broadcasts, MinecraftServer server
	) {
		throw new AssertionError();
	}
}
