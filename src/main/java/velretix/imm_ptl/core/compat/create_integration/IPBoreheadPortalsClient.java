/*
 * Client hooks that let Offroad's multi-mining work with portal worlds. packetLevel redirects a
 * client-side level to the switched-in world while a world switch is active, and tickRemoteWorld
 * ticks Offroad's multi-mining handler for a client world other than the current one.
 */
package velretix.imm_ptl.core.compat.create_integration;

import dev.ryanhcode.offroad.handlers.client.MultiMiningClientHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

import velretix.imm_ptl.core.ClientWorldLoader;

// client-side Offroad hooks for portal worlds
public final class IPBoreheadPortalsClient {
	/**
	 * Read once when the class is initialized, so ticks never query the mod list.
	 */
	private static final boolean OFFROAD_LOADED = ModList.get().isLoaded("offroad");
	
	private IPBoreheadPortalsClient() {
	}
	
	/**
	 * Remaps a packet {@link Level} while the client world is switched to a portal world:
	 * the switched-in {@code Minecraft.level} is used instead.
	 */
	public static Level packetLevel(Level level) {
		// Server-side levels, null and calls outside a world switch all get the given level back
		// unchanged.
		if (level != null && level.isClientSide() && ClientWorldLoader.getIsWorldSwitched()) {
			ClientLevel switched = Minecraft.getInstance().level;
			// If no world is switched in, the given level is kept.
			if (switched != null) {
				return switched;
			}
		}
		return level;
	}
	
	/**
	 * Ticks {@link MultiMiningClientHandler} for a remote client world, if Offroad is loaded.
	 */
	public static void tickRemoteWorld(ClientLevel world) {
		if (OFFROAD_LOADED) {
			Impl.tick(world);
		}
	}
	
	// kept in a nested class so that MultiMiningClientHandler is only loaded when Offroad is present
	private static final class Impl {
		static void tick(ClientLevel world) {
			MultiMiningClientHandler.tick(world);
		}
	}
}
