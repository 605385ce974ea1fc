/*
 * Draws pipe stubs on the far side of portals that a pipe opens onto. IPPortalPieceWalk drives
 * PipeScan over the portal cells. For each cell it checks for a pipe opening toward the portal,
 * finds the matching far cell, and files the result in one of three places: stubs in ordinary
 * worlds, baked into section geometry through STUBS and render; stubs on ships, handed to a
 * per-level ShipStubs effect and drawn as Flywheel instances by ShipStubsVisual; or outranked
 * faces, where another piece owns the far end. finish() publishes everything at the end of a scan
 * and replaces outrankedFaces as a whole; IPCreatePortalPipeModel reads that set through
 * isOutranked.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.AllShapes;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;

import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visual.EffectVisual;
import dev.engine_room.flywheel.api.visualization.VisualEmbedding;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.model.Models;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFrame;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalPieceKind;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalPieceTargets;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalPieceWalk;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalSectionPieces;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalShipFramesClient;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalWorldEffect;

/**
 * Pipe stubs drawn at the far end of a portal that a pipe opens onto: the rim,
 * the rim connector and a shifted connection, baked into section geometry in
 * ordinary worlds and drawn as instances on ships.
 */
public final class IPCreatePortalPipeStubs {

	/** Ticks between relights of stubs on ships. */
	private static final int LIGHT_TICKS = 10;
	/**
	 * Shared random source passed to putModel for every baked stub part.
	 */
	private static final RandomSource RANDOM = RandomSource.createThreadSafe();
	/** Target shapes, indexed by the direction the stub points. */
	private static final VoxelShape[] PIECES = IPPortalPieceTargets.halves(dir -> AllShapes.EIGHT_VOXEL_POLE.get(dir.getAxis()));
	/**
	 * At most one ShipStubs effect per client level; finish drops levels the client has left.
	 */
	private static final Map<ClientLevel, ShipStubs> SHIP_EFFECTS = new WeakHashMap<>();
	/** A pipe stub: the cell it is drawn in and the direction it points. */
	private record Stub(BlockPos pos, Direction toward) {
	}

	/**
	 * embedding is null while cell() collects the stub; finish() fills it in and drops stubs whose
	 * ship has no embedding.
	 */
	private record ShipStub(BlockPos pos, Direction toward, IPPortalFrame ship, @Nullable VisualEmbedding embedding) {
		@Nullable
		public VisualEmbedding embedding() {
			return embedding;
		}
	}
	/**
	 * Stubs grouped by dimension and key; render bakes each one when its section's geometry is
	 * built.
	 */
	private static final IPPortalSectionPieces<Stub> STUBS =
			IPPortalSectionPieces.create(IPCreatePortalPipeStubs::render);
	/**
	 * Created with no renderer; it only receives the outranked faces on each publish.
	 */
	private static final IPPortalSectionPieces<Stub> OUTRANKED_FACES = IPPortalSectionPieces.create(null);
	/**
	 * Pipe faces whose portal end is taken by another piece, keyed by
	 * {@link #faceKey}; these faces keep their ordinary attachment.
	 */
	private static volatile Set<Long> outrankedFaces = Set.of();

	private IPCreatePortalPipeStubs() {
	}

	/**
	 * Multiplying by 6 gives each cell six consecutive keys, one per side. For example, asLong() =
	 * 10 with UP (ordinal 1) gives 61.
	 */
	private static long faceKey(BlockPos pos, Direction side) {
		return pos.asLong() * 6 + side.ordinal();
	}

	public static boolean isOutranked(BlockPos pos, Direction side) {
		// The volatile is read once, so both checks see the same set.
		var faces = outrankedFaces;
		return !faces.isEmpty() && faces.contains(faceKey(pos, side));
	}

	/** Whether a pipe at {@code cell} can carry flow toward {@code side}. */
	private static boolean opensTowards(ClientLevel world, BlockPos cell, Direction side) {
		var transport = FluidPropagator.getPipe(world, cell);
		// False when the cell has no pipe behaviour.
		return transport != null && transport.canHaveFlowToward(world.getBlockState(cell), side);
	}

	/**
	 * Collects the stubs to draw at the far side of portals that a pipe opens
	 * onto, and the pipe faces whose far end is taken by another piece.
	 */
	static final class PipeScan implements IPPortalPieceWalk.Scan {
		/**
		 * Stubs for far cells in ordinary worlds, keyed by far dimension and then by the long key
		 * IPPortalSectionPieces.add uses.
		 */
		private final Map<ResourceKey<Level>, Map<Long, List<Stub>>> found = new HashMap<>();
		/**
		 * Stubs for far cells on ships, per far level, compared by identity.
		 */
		private final Map<ClientLevel, List<ShipStub>> onShips = new IdentityHashMap<>();
		/**
		 * Near-side pipe faces whose far end is owned by another piece, filed under the near
		 * world's dimension.
		 */
		private final Map<ResourceKey<Level>, Map<Long, List<Stub>>> outranked = new HashMap<>();
		/**
		 * Per dimension, the shape and item of each far stub cell, handed to IPPortalPieceTargets
		 * in finish.
		 */
		private final Map<ResourceKey<Level>, Map<BlockPos, IPPortalPieceTargets.Piece>> targets =
				new HashMap<>();

		@Override
		public boolean wants(IPPortalPieceWalk.Side side) {
			// Only portal sides that lead to a far world are walked.
			return side.farWorld() != null;
		}

		@Override
		public void cell(IPPortalPieceWalk.Side side, BlockPos cell, Vec3 worldCentre) {
			// The pipe sits one step from the portal cell along front() and must open back toward
			// it. For example, with front NORTH, the pipe at cell.north() must flow SOUTH.
			var world = side.world();
			// Near side: a pipe in front of the portal opening toward it.
			var toward = side.front();
			var towardsPortal = toward.getOpposite();
			if (!opensTowards(world, cell.relative(toward), towardsPortal)) {
				return;
			}
			var far = side.far(worldCentre);
			if (far == null) {
				return;
			}
			var farWorld = far.world();
			var pos = far.cell();
			var away = far.out();
			// A real pipe already opens back toward the portal on the far side.
			if (opensTowards(farWorld, far.end(), away.getOpposite())) {
				return;
			}
			// When another piece kind ranks above the pipe at the far end, nothing is drawn. The
			// near pipe face is recorded instead, and IPCreatePortalPipeModel then keeps that
			// face's ordinary attachment.
			if (IPPortalPieceKind.outranked(farWorld, far.end(), away.getOpposite(), IPCreatePortalEnds.PIPE)) {
				var face = cell.relative(toward).immutable();
				IPPortalSectionPieces.add(outranked, world.dimension(), face,
						new Stub(face, towardsPortal));
				return;
			}
			// A far cell not on a ship frame goes to section geometry; one on a ship is kept for
			// instancing, and its embedding is resolved in finish.
			if (far.frame() == null) {
				IPPortalSectionPieces.add(found, farWorld.dimension(), pos, new Stub(pos, away));
			} else {
				onShips.computeIfAbsent(farWorld, l -> new ArrayList<>())
						.add(new ShipStub(pos, away, far.frame(), null));
			}
			// The shape is chosen by the direction the stub points, matching the PIECES indexing.
			targets.computeIfAbsent(farWorld.dimension(), d -> new HashMap<>())
					.put(pos, new IPPortalPieceTargets.Piece(PIECES[away.ordinal()], AllBlocks.FLUID_PIPE.asItem()));
		}

		@Override
		public void finish(Collection<ClientLevel> worlds, boolean important) {
			STUBS.publish(found, important);
			IPPortalPieceTargets.set(IPCreatePortalEnds.PIPE, targets);
			Set<Long> faces = new HashSet<>();
			outranked.values().forEach(section -> section.values().forEach(stubs ->
					stubs.forEach(stub -> faces.add(faceKey(stub.pos(), stub.toward())))));
			outrankedFaces = faces;
			OUTRANKED_FACES.publish(outranked, important);
			// An effect holds its level, so levels no longer among the client worlds are dropped.
			SHIP_EFFECTS.keySet().retainAll(worlds);
			for (var world : worlds) {
				// A level with no ship stubs this scan gets an empty list, which clears stubs
				// drawn before.
				var here = onShips.getOrDefault(world, List.of());
				var effect = IPPortalWorldEffect.of(SHIP_EFFECTS, world, !here.isEmpty(), ShipStubs::new);
				if (effect == null) {
					continue;
				}
				var manager = effect.attach();
				List<ShipStub> drawn = new ArrayList<>(here.size());
				for (var stub : here) {
					// With no manager there is no embedding, so the stub is dropped below.
					var embedding = manager == null ? null : IPPortalShipFramesClient.embeddingOf(manager, stub.ship());
					if (embedding != null) {
						drawn.add(new ShipStub(stub.pos(), stub.toward(), stub.ship(), embedding));
					}
				}
				// Record equality compares contents. Replacing the list only when contents differ
				// lets ShipStubsVisual, which compares by reference, rebuild only on a real
				// change.
				if (!effect.stubs.equals(drawn)) {
					effect.stubs = List.copyOf(drawn);
				}
			}
		}
	}

	/**
	 * Bakes one stub into section geometry: rim and rim connector in place, the
	 * connection shifted a quarter block back toward the portal.
	 */
	private static void render(AddSectionGeometryEvent.SectionRenderingContext context, BlockPos origin, Stub stub) {
		BlockAndTintGetter region = context.getRegion();
		BlockState pipe = AllBlocks.FLUID_PIPE.getDefaultState();
		// Light is sampled once at the stub cell and used for all three parts.
		int light = LevelRenderer.getLightColor(region, stub.pos());
		PoseStack poses = context.getPoseStack();
		poses.pushPose();
		// Moves from the section origin to the stub cell; a stub at (35,64,18) with origin
		// (32,64,16) is drawn at (3,0,2).
		poses.translate(stub.pos().getX() - origin.getX(), stub.pos().getY() - origin.getY(),
				stub.pos().getZ() - origin.getZ());
		emit(context, region, poses,
				partial(FluidTransportBehaviour.AttachmentTypes.ComponentPartials.RIM, stub.toward()), pipe, light,
				null, 0.0f);
		emit(context, region, poses,
				partial(FluidTransportBehaviour.AttachmentTypes.ComponentPartials.RIM_CONNECTOR, stub.toward()), pipe,
				light, null, 0.0f);
		// The connection moves a quarter block against the stub's direction, back toward the
		// portal; a stub pointing EAST is shifted by (-0.25,0,0).
		emit(context, region, poses,
				partial(FluidTransportBehaviour.AttachmentTypes.ComponentPartials.CONNECTION, stub.toward()), pipe,
				light, stub.toward().getOpposite(), 0.25f);
		poses.popPose();
	}

	private static BakedModel partial(FluidTransportBehaviour.AttachmentTypes.ComponentPartials partial, Direction side) {
		return AllPartialModels.PIPE_ATTACHMENTS.get(partial).get(side).get();
	}

	private static void emit(AddSectionGeometryEvent.SectionRenderingContext context, BlockAndTintGetter region,
							 PoseStack poses, BakedModel model, BlockState state, int light, @Nullable Direction shift, float distance) {
		// Each part pushes and pops its own pose, so one part's shift does not carry into the
		// next.
		poses.pushPose();
		if (shift != null) {
			poses.translate(shift.getStepX() * distance, shift.getStepY() * distance, shift.getStepZ() * distance);
		}
		IPPortalSectionPieces.putModel(context, poses, model, state, ModelData.EMPTY, RANDOM, light, null);
		poses.popPose();
	}

	private static final class ShipStubs extends IPPortalWorldEffect {
		/**
		 * Written by finish() and read every frame by ShipStubsVisual; it is always replaced,
		 * never changed in place.
		 */
		volatile List<ShipStub> stubs = List.of();

		ShipStubs(ClientLevel level) {
			super(level);
		}

		@Override
		public EffectVisual<?> visualize(VisualizationContext context, float partialTick) {
			return new ShipStubsVisual(this);
		}
	}

	private static final class ShipStubsVisual implements EffectVisual<ShipStubs>, SimpleDynamicVisual {
		private final ShipStubs effect;
		/**
		 * The list the current instances were built from, compared by reference.
		 */
		private List<ShipStub> shown = List.of();
		private final List<TransformedInstance> instances = new ArrayList<>();
		/**
		 * Parallel to instances: owners.get(i) is the stub that instances.get(i) belongs to, and
		 * each stub adds three entries.
		 */
		private final List<ShipStub> owners = new ArrayList<>();
		/**
		 * Game time of the last relight.
		 */
		private long litAt;

		ShipStubsVisual(ShipStubs effect) {
			this.effect = effect;
		}

		@Override
		public void beginFrame(DynamicVisual.Context frame) {
			var now = effect.stubs;
			// A reference check is enough because finish() only swaps in a new list when its
			// contents change.
			if (now != shown) {
				rebuild(now);
			}
			// Relight every LIGHT_TICKS ticks rather than every frame.
			long time = effect.world().getGameTime();
			// Math.abs makes a backward jump in game time trigger a relight as well.
			if (Math.abs(time - litAt) >= LIGHT_TICKS) {
				litAt = time;
				for (int i = 0; i < instances.size(); i++) {
					instances.get(i).light(LevelRenderer.getLightColor(effect.world(), owners.get(i).pos())).setChanged();
				}
			}
		}

		private void rebuild(List<ShipStub> now) {
			// Old instances are removed first so instances and owners stay in step.
			delete();
			shown = now;
			for (var stub : now) {
				var embedding = stub.embedding();
				if (embedding == null) {
					continue;
				}
				// Positions are relative to the embedding's render origin.
				var origin = embedding.renderOrigin();
				float x = stub.pos().getX() - origin.getX();
				float y = stub.pos().getY() - origin.getY();
				float z = stub.pos().getZ() - origin.getZ();
				var back = stub.toward().getOpposite();
				add(embedding, stub, FluidTransportBehaviour.AttachmentTypes.ComponentPartials.RIM, x, y, z);
				add(embedding, stub, FluidTransportBehaviour.AttachmentTypes.ComponentPartials.RIM_CONNECTOR, x, y, z);
				// 4/16 is 0.25, the same quarter-block shift back toward the portal that render
				// uses for baked stubs.
				add(embedding, stub, FluidTransportBehaviour.AttachmentTypes.ComponentPartials.CONNECTION,
						x + back.getStepX() * 4 / 16f, y + back.getStepY() * 4 / 16f, z + back.getStepZ() * 4 / 16f);
			}
			// New instances were already lit in add, so the relight timer restarts from now.
			litAt = effect.world().getGameTime();
		}

		private void add(VisualEmbedding embedding, ShipStub stub, FluidTransportBehaviour.AttachmentTypes.ComponentPartials part, float x, float y, float z) {
			var instance = embedding.instancerProvider()
					.instancer(InstanceTypes.TRANSFORMED, Models.partial(AllPartialModels.PIPE_ATTACHMENTS.get(part).get(stub.toward())))
					.createInstance();
			// Only a translation is applied, because the partial model is already chosen for the
			// stub's direction.
			instance.setIdentityTransform().translate(x, y, z);
			instance.light(LevelRenderer.getLightColor(effect.world(), stub.pos()));
			instance.setChanged();
			instances.add(instance);
			owners.add(stub);
		}

		/**
		 * Nothing is done per update; all work happens in beginFrame.
		 */
		@Override
		public void update(float partialTick) {
		}

		@Override
		public void delete() {
			for (var instance : instances) {
				try {
					// A failing delete is ignored so the remaining instances are still deleted and
					// both lists are cleared.
					instance.delete();
				} catch (RuntimeException ignored) {
				}
			}
			instances.clear();
			owners.clear();
		}
	}
}
