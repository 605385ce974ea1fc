/*
 * Ties a Flywheel effect to one client world and runs Flywheel calls as if that world were
 * Minecraft's current one. inLevel temporarily swaps Minecraft.level to the target world and
 * restores it afterwards. queueUpdates and attach both go through inLevel, so any code reading the
 * current level during them sees the right world. Callers get one effect per world through of,
 * which caches it in a map the caller owns, and call attach to add it to that world's
 * visualization manager.
 */
package velretix.imm_ptl.core.compat.portal_pieces;

import dev.engine_room.flywheel.api.visual.Effect;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import dev.engine_room.flywheel.lib.visualization.VisualizationHelper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * A Flywheel {@link Effect} bound to one client world, which adds itself to that
 * world's visualization manager through {@link #attach()}.
 */
public abstract class IPPortalWorldEffect implements Effect {
	private final ClientLevel level;
	/**
	 * Held weakly, so the effect does not keep an old manager alive. It starts empty, so the first
	 * attach that finds a manager adds the effect.
	 */
	private WeakReference<VisualizationManagerImpl> manager =
		new WeakReference<>(null);
	
	protected IPPortalWorldEffect(ClientLevel level) {
		this.level = level;
	}
	
	/**
	 * Queues visual updates for the block entities with the client level set to their world.
	 * Does nothing for non-client levels.
	 */
	public static void queueUpdates(
		Level level,
		Iterable<? extends BlockEntity> blockEntities
	) {
		if (level instanceof ClientLevel client) {
			// The supplier returns null only because inLevel expects a value.
			inLevel(client, () -> {
				for (BlockEntity blockEntity : blockEntities) {
					VisualizationHelper.queueUpdate(blockEntity);
				}
				return null;
			});
		}
	}
	
	/**
	 * Queues a visual update for one block entity in its own world, if it has one.
	 */
	public static void queueUpdate(BlockEntity blockEntity) {
		if (blockEntity.getLevel() != null) {
			queueUpdates(blockEntity.getLevel(), List.of(blockEntity));
		}
	}
	
	private static <T> T inLevel(ClientLevel level, Supplier<T> action) {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel current = minecraft.level;
		// When the world is already current, nothing is swapped.
		if (current == level) {
			return action.get();
		}
		// code reading Minecraft.level during the action sees the given world
		minecraft.level = level;
		try {
			return action.get();
		}
		finally {
			// Restored in finally, so an exception from the action still leaves Minecraft.level as
			// it was.
			minecraft.level = current;
		}
	}
	
	/**
	 * The effect for a world, created and stored when needed and missing.
	 * Null if there is none and it is not needed.
	 */
	@Nullable
	public static <E extends IPPortalWorldEffect> E of(
		Map<ClientLevel, E> effects, ClientLevel world, boolean needed, Function<ClientLevel, E> make
	) {
		// An existing effect is returned whether or not it is needed. A missing one is made and
		// stored only when needed.
		@Nullable E effect = effects.get(world);
		if (effect == null && needed) {
			effect = make.apply(world);
			effects.put(world, effect);
		}
		return effect;
	}
	
	/**
	 * The effect's own world.
	 */
	public ClientLevel world() {
		return level;
	}
	
	public LevelAccessor level() {
		return level;
	}
	
	/**
	 * Queues this effect into the world's visualization manager when that manager
	 * differs from the one it was last added to. Returns the current manager, or null
	 * while the world has none.
	 */
	@Nullable
	public VisualizationManagerImpl attach() {
		// The manager is fetched with this world made current.
		VisualizationManagerImpl now =
			inLevel(level, () -> VisualizationManagerImpl.get(level));
		// A new or different manager gets the effect queued once, and later calls with the same
		// manager do nothing more. If the old manager has been collected, get() returns null, so
		// the effect is queued again.
		if (now != null && now != manager.get()) {
			manager = new WeakReference<>(now);
			now.effects().queueAdd(this);
		}
		return now;
	}
	
}
