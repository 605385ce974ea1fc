/*
 * Answers client-side questions about ship frames: the Flywheel embedding Sable keeps for a ship,
 * and a ship's render pose. Both return null, rather than throwing, when the frame is not a ship
 * or when the expected client or Flywheel types are not present.
 */
package velretix.imm_ptl.core.compat.portal_pieces;

import dev.engine_room.flywheel.api.visualization.VisualEmbedding;
import dev.engine_room.flywheel.impl.visualization.VisualManagerImpl;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import dev.ryanhcode.sable.neoforge.mixinhelper.compatibility.flywheel.SubLevelEmbedding;
import dev.ryanhcode.sable.neoforge.mixinterface.compatibility.flywheel.BlockEntityStorageExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4d;

/**
 * Client-only queries on ship frames.
 */
public final class IPPortalShipFramesClient {
	
	private IPPortalShipFramesClient() {
	}
	
	/**
	 * The Flywheel embedding Sable keeps for a ship's block entities.
	 *
	 * @return null if the frame is not a ship frame, the storage has no embedding info,
	 * or the ship has no embedding
	 */
	@Nullable
	public static VisualEmbedding embeddingOf(
		VisualizationManagerImpl manager, IPPortalFrame frame
	) {
		if (!(frame instanceof IPPortalShipFrames.ShipFrame ship)) {
			return null;
		}
		// Both the block entity visual manager and its storage are checked by type. If either is
		// not the expected implementation, there is no embedding info to read.
		if (!(manager.blockEntities() instanceof VisualManagerImpl<?, ?> blockEntities)
			|| !(blockEntities.getStorage() instanceof BlockEntityStorageExtension storage)) {
			return null;
		}
		try {
			// An IllegalArgumentException from the lookup is treated like a missing embedding.
			SubLevelEmbedding found = storage.sable$getEmbeddingInfo(ship.subLevel());
			return found == null ? null : found.embedding();
		} catch (IllegalArgumentException notClientSide) {
			return null;
		}
	}
	
	/**
	 * A ship's render pose as a matrix, or null if the frame is not a client ship.
	 */
	@Nullable
	public static Matrix4d renderPose(IPPortalFrame frame) {
		if (frame instanceof IPPortalShipFrames.ShipFrame ship
			&& ship.subLevel() instanceof ClientSubLevel client) {
			// Uses the client sub-level's render pose rather than the logical pose that
			// ShipFrame.matrix bakes, and builds a new matrix each call.
			return client.renderPose().bakeIntoMatrix(new Matrix4d());
		}
		return null;
	}
	
}
