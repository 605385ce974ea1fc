/*
 * Maps positions of entities on ships from plot space to world space, using the render pose of the
 * ship that contains the entity. It falls back to the unchanged position when Sable is absent,
 * when the point is not in plot space, or when no client ship contains the entity.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/**
 * Maps plot-space positions of entities on Sable ships to world positions on the client.
 */
public final class IPPlotEntitiesClient {
	
	/**
	 * Whether Sable is loaded; without it every position is already a world position.
	 */
	private static final boolean SABLE = ModList.get().isLoaded("sable");
	
	private IPPlotEntitiesClient() {
	}
	
	/**
	 * A plot-space position carried by the render pose of the ship containing the entity.
	 */
	public static Vec3 toWorld(Entity entity, Vec3 point) {
		// Checking `SABLE` first keeps calls into Sable classes from running when the mod is
		// absent. Only points whose x and z fall in plot space are mapped.
		if (SABLE && IPSableCompatHelper.isPlotSpacePosition(point.x, point.z)) {
			return Ships.toWorld(entity, point);
		}
		return point;
	}
	
	/**
	 * Moves the box by how far its centre is carried by {@link #toWorld(Entity, Vec3)}.
	 */
	public static AABB toWorld(Entity entity, AABB box) {
		Vec3 centre = box.getCenter();
		// Only the box's position changes: its size is kept and no rotation is applied.
		return box.move(toWorld(entity, centre).subtract(centre));
	}
	
	/**
	 * Only reached when Sable is loaded.
	 */
	private static final class Ships {
		static Vec3 toWorld(Entity entity, Vec3 point) {
			// An entity not contained in a client sub-level keeps the point as is.
			if (!(Sable.HELPER.getContaining(entity) instanceof ClientSubLevel ship)) {
				return point;
			}
			return ship.renderPose().transformPosition(point);
		}
	}
}
