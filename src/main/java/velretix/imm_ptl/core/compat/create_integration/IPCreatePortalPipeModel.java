/*
 * Decides how Create fluid pipes look on sides that open onto a portal, and adds filler geometry
 * on those sides. attachment() replaces the attachment Create picked for such a side.
 * addPortalFaces() stores a six-bit mask of portal-facing sides in the block's model data under
 * PORTAL_FACES, and withFillers() reads that mask when quads are requested. For each marked side
 * it appends copies of the connection partial moved 0.25 and 0.5 blocks toward that side. Both
 * paths use opensOntoPortal, which also asks IPCreatePortalPipeStubs whether another piece already
 * owns the face.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFaces;

/**
 * Pipe faces that open onto a portal: the attachment Create draws on them and
 * the filler quads added to the placed pipe's model toward the portal.
 */
public final class IPCreatePortalPipeModel {

	/**
	 * Bit get3DDataValue() of each portal-facing side; it is set only when at least one bit is on,
	 * so its absence means no fillers.
	 */
	private static final ModelProperty<Integer> PORTAL_FACES = new ModelProperty<>();

	/**
	 * Distances along a portal-facing side at which the connection model is
	 * repeated as filler.
	 */
	private static final float[] FILLER_OFFSETS = {0.25f, 0.5f};
	/** Size above which a moved-quad cache is cleared. */
	private static final int CACHE_LIMIT = 4096;
	/**
	 * Per filler offset, the moved copy of each original quad. The cache is only
	 * an optimisation, so clearing it at the limit merely redoes the moves.
	 */
	private static final Map<BakedQuad, BakedQuad>[] MOVED = new Map[]{new ConcurrentHashMap<>(), new ConcurrentHashMap<>()};

	private IPCreatePortalPipeModel() {
	}

	/**
	 * Whether this side of the pipe can carry flow, faces a portal block, and is
	 * not taken by another piece's stub.
	 */
	private static boolean opensOntoPortal(BlockAndTintGetter world, BlockPos pos, BlockState state,
										   FluidTransportBehaviour transport, Direction side) {
		// A side Create would not flow through never gets portal treatment.
		if (!transport.canHaveFlowToward(state, side)) {
			return false;
		}
		if (!IPPortalFaces.facesPortalBlock(world.getBlockState(pos.relative(side)), side)) {
			return false;
		}
		// isOutranked reads the set published by the last IPCreatePortalPipeStubs scan, so this
		// answer can change between scans.
		if (IPCreatePortalPipeStubs.isOutranked(pos, side)) {
			// The face is taken by another piece at the portal's far end.
			return false;
		}
		return true;
	}

	/**
	 * NONE and both connection kinds are returned as picked; any other choice is replaced on a
	 * portal-facing side. For example, a pipe straight along X that opens east onto a portal gets
	 * CONNECTION, while one opening north gets DETAILED_CONNECTION.
	 */
	public static FluidTransportBehaviour.AttachmentTypes attachment(FluidTransportBehaviour.AttachmentTypes picked, FluidTransportBehaviour transport,
																	 BlockAndTintGetter world, BlockPos pos, BlockState state, Direction side) {
		if (picked == FluidTransportBehaviour.AttachmentTypes.NONE || picked == FluidTransportBehaviour.AttachmentTypes.CONNECTION || picked == FluidTransportBehaviour.AttachmentTypes.DETAILED_CONNECTION) {
			return picked;
		}
		if (!opensOntoPortal(world, pos, state, transport, side)) {
			return picked;
		}
		// Non-pipe blocks draw nothing toward the portal; pipes draw a plain
		// connection, detailed when the side is off the straight axis.
		if (!FluidPipeBlock.isPipe(state)) {
			return FluidTransportBehaviour.AttachmentTypes.NONE;
		}
		return FluidPropagator.getStraightPipeAxis(state) == side.getAxis()
				? FluidTransportBehaviour.AttachmentTypes.CONNECTION
				: FluidTransportBehaviour.AttachmentTypes.DETAILED_CONNECTION;
	}

	/**
	 * Builds the mask from Minecraft's 3D data values (DOWN 0, UP 1, NORTH 2, SOUTH 3, WEST 4,
	 * EAST 5), so portals above and to the east give 1<<1 | 1<<5 = 34.
	 */
	public static void addPortalFaces(ModelData.Builder builder, BlockAndTintGetter world, BlockPos pos, BlockState state) {
		var transport = BlockEntityBehaviour.get(world, pos, FluidTransportBehaviour.TYPE);
		// Blocks without a FluidTransportBehaviour get no property, so withFillers later returns
		// null for them.
		if (transport == null) {
			return;
		}
		int faces = 0;
		for (Direction side : Direction.values()) {
			if (opensOntoPortal(world, pos, state, transport, side)) {
				faces |= 1 << side.get3DDataValue();
			}
		}
		if (faces != 0) {
			builder.with(PORTAL_FACES, faces);
		}
	}

	/**
	 * Returns null to mean "use the quads unchanged". Otherwise it returns a new list with the
	 * original quads first, then two moved copies of the connection partial's unculled quads for
	 * each marked side.
	 */
	@Nullable
	public static List<BakedQuad> withFillers(List<BakedQuad> quads, BlockState state, @Nullable Direction cullFace, RandomSource rand, ModelData data, @Nullable RenderType renderType) {
		// Fillers go only into the unculled list (cullFace null), so they are added once per model
		// rather than once per face query.
		Integer faces = cullFace == null ? data.get(PORTAL_FACES) : null;
		if (faces == null) {
			return null;
		}
		List<BakedQuad> out = new ArrayList<>(quads);
		for (Direction side : Direction.values()) {
			if ((faces & (1 << side.get3DDataValue())) == 0) {
				continue;
			}
			final var model = AllPartialModels.PIPE_ATTACHMENTS.get(FluidTransportBehaviour.AttachmentTypes.ComponentPartials.CONNECTION).get(side);
			var partial = model.get();
			// When a single render layer is requested, the partial is skipped unless it draws in
			// that layer.
			if (renderType != null && !partial.getRenderTypes(state, rand, data).contains(renderType)) {
				continue;
			}
			List<BakedQuad> piece = partial.getQuads(state, null, rand, data, renderType);
			for (int i = 0; i < FILLER_OFFSETS.length; i++) {
				float offset = FILLER_OFFSETS[i];
				var moved = MOVED[i];
				// The size check runs before each side's quads are added, so a map can grow past
				// CACHE_LIMIT by at most one partial's quads before it is cleared.
				if (moved.size() > CACHE_LIMIT) {
					moved.clear();
				}
				for (BakedQuad quad : piece) {
					out.add(moved.computeIfAbsent(quad, q -> moved(q, side, offset)));
				}
			}
		}
		return out;
	}

	/** A copy of the quad with its four vertex positions shifted toward {@code side}. */
	private static BakedQuad moved(BakedQuad quad, Direction side, float distance) {
		// The clone keeps the cached original quad's vertex data untouched.
		int[] vertices = quad.getVertices().clone();
		// Stride is the number of ints per vertex. The first three ints of each vertex hold x, y
		// and z as raw float bits, which is why they go through intBitsToFloat and back.
		int stride = vertices.length / 4;
		// For side EAST and distance 0.25, x = 0.25 and y = z = 0, so every vertex moves a quarter
		// block east.
		float x = side.getStepX() * distance;
		float y = side.getStepY() * distance;
		float z = side.getStepZ() * distance;
		for (int v = 0; v < 4; v++) {
			int i = v * stride;
			vertices[i] = Float.floatToRawIntBits(Float.intBitsToFloat(vertices[i]) + x);
			vertices[i + 1] = Float.floatToRawIntBits(Float.intBitsToFloat(vertices[i + 1]) + y);
			vertices[i + 2] = Float.floatToRawIntBits(Float.intBitsToFloat(vertices[i + 2]) + z);
		}
		return new BakedQuad(vertices, quad.getTintIndex(), quad.getDirection(),
				quad.getSprite(), quad.isShade(), quad.hasAmbientOcclusion());
	}
}
