/*
 * Draws on the far side of a portal the track stub of a portal track that runs into it on this
 * side, and registers those far cells as piece targets. SCANNER hands each portal-piece walk a
 * fresh TrackScan; the walk asks wants for each portal side, calls cell for each cell of a wanted
 * side, then finish. finish hands the collected stubs to STUBS, whose callback is render here, and
 * the targets to IPPortalPieceTargets under the TRACK kind. render draws one stub into section
 * geometry at its far spot, facing the portal.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllShapes;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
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
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import velretix.imm_ptl.core.compat.portal_pieces.IPPortalPieceKind;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalPieceTargets;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalPieceWalk;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalSectionPieces;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortals;

/**
 * renders, on the far side of a portal, the stub of a portal track that enters the portal on this side,
 * and records the far cells as piece targets
 */
public final class IPCreatePortalTrackStubs {
    /**
     * one shared random source passed to every model lookup in render.
     */
    private static final RandomSource RANDOM = RandomSource.createThreadSafe();

    /**
     * cell is the far cell on the portal, spot the far cell where the track is drawn, track the
     * reshaped block state.
     */
    private record Stub(BlockPos cell, BlockPos spot, BlockState track) {
    }

    /**
     * shapes indexed by Direction ordinal; vertical directions get an empty shape since portal
     * tracks are horizontal.
     */
    private static final VoxelShape[] PIECES =
        IPPortalPieceTargets.halves(d -> d.getAxis().isVertical() ? Shapes.empty() : AllShapes.TRACK_ORTHO.get(d));

    private static final IPPortalSectionPieces<Stub> STUBS = IPPortalSectionPieces.create(IPCreatePortalTrackStubs::render);

    private IPCreatePortalTrackStubs() {
    }

    static final IPPortalPieceWalk.Scanner SCANNER = new IPPortalPieceWalk.Scanner() {

        @Override
        public IPPortalPieceWalk.Scan newScan() {
            return new TrackScan();
        }

        @Override
        public boolean matters(BlockState state) {
            return state.getBlock() instanceof TrackBlock;
        }
    };

    static final class TrackScan implements IPPortalPieceWalk.Scan {
        /**
         * stubs collected during one scan, grouped by far dimension; the inner grouping comes from
         * IPPortalSectionPieces.add.
         */
        private final Map<ResourceKey<Level>, Map<Long, List<Stub>>> found = new HashMap<>();
        /**
         * piece targets by dimension and far cell; a later cell mapping to the same far cell
         * replaces the earlier piece.
         */
        private final Map<ResourceKey<Level>, Map<BlockPos, IPPortalPieceTargets.Piece>> targets =
            new HashMap<>();

        @Override
        public boolean wants(IPPortalPieceWalk.Side side) {
            // only sides without a frame, with a far world and not on a cluster mount
            if (side.frame() != null || side.farWorld() == null
                || IPShipPortals.clusterMountOf(side.portal()) != null) {
                return false;
            }
            // portal tracks are horizontal on both sides
            return !side.front().getAxis().isVertical() && !out(side).getAxis().isVertical();
        }

        // the direction a track leaves the far side of the portal in
        private static Direction out(IPPortalPieceWalk.Side side) {
            // the side's inward direction, opposite to front, carried through the portal's
            // rotation and rounded to the nearest direction.
            Vec3 outVector = side.portal().transformLocalVec(
                Vec3.atLowerCornerOf(side.front().getOpposite().getNormal()));
            return Direction.getNearest(outVector.x, outVector.y, outVector.z);
        }

        @Override
        public void cell(IPPortalPieceWalk.Side side, BlockPos cell, Vec3 worldCentre) {
            ClientLevel world = side.world();
            Direction front = side.front();
            Direction in = front.getOpposite();
            // the cell in front of the portal cell is where a track entering the portal sits.
            BlockPos spot = cell.relative(front);
            BlockState track = world.getBlockState(spot);
            // only a track whose shape is the portal shape facing into the portal counts.
            if (!(track.getBlock() instanceof TrackBlock)
                || track.getValue(TrackBlock.SHAPE) != TrackShape.asPortal(in)) {
                return;
            }
            IPPortalPieceWalk.FarCell far = side.far(worldCentre);
            // no far cell means this point does not map through the portal.
            if (far == null) {
                return;
            }
            ClientLevel farWorld = far.world();
            BlockPos farCell = far.cell();
            Direction out = far.out();
            BlockPos end = far.end();
            // the far side already has the matching portal track
            BlockState there = farWorld.getBlockState(end);
            // the far track faces back into the portal, opposite the exit direction.
            TrackShape farShape = TrackShape.asPortal(out.getOpposite());
            if (there.getBlock() instanceof TrackBlock && there.getValue(TrackBlock.SHAPE) == farShape) {
                return;
            }
            // another kind of piece takes this far spot
            if (IPPortalPieceKind.outranked(farWorld, end, out.getOpposite(), IPCreatePortalEnds.TRACK)) {
                return;
            }
            // the stub keeps the near track's block and other properties, with only its shape
            // turned toward the far portal.
            IPPortalSectionPieces.add(found, farWorld.dimension(), farCell,
                new Stub(farCell.immutable(), end.immutable(), track.setValue(TrackBlock.SHAPE, farShape)));
            targets.computeIfAbsent(farWorld.dimension(), d -> new HashMap<>())
                .put(farCell.immutable(),
                    new IPPortalPieceTargets.Piece(PIECES[out.ordinal()], track.getBlock().asItem()));
        }

        @Override
        public void finish(Collection<ClientLevel> worlds, boolean important) {
            // the collected stubs and targets are handed over only at the end of the scan; worlds
            // is not used here.
            STUBS.publish(found, important);
            IPPortalPieceTargets.set(IPCreatePortalEnds.TRACK, targets);
        }
    }

    private static void render(AddSectionGeometryEvent.SectionRenderingContext context, BlockPos origin, Stub stub) {
        BlockAndTintGetter region = context.getRegion();
        BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(stub.track());
        ModelData data = model.getModelData(region, stub.spot(), stub.track(), ModelData.EMPTY);
        // direction from the drawn spot back toward the portal cell.
        Direction toPortal = Direction.getNearest(
            stub.cell().getX() - stub.spot().getX(),
            stub.cell().getY() - stub.spot().getY(),
            stub.cell().getZ() - stub.spot().getZ()
        );
        // light is taken at the portal cell, not at the drawn spot.
        int light = LevelRenderer.getLightColor(region, stub.cell());
        PoseStack poses = context.getPoseStack();
        poses.pushPose();
        // positions are relative to the section origin, so the spot is shifted by its offset from
        // it.
        poses.translate(stub.spot().getX() - origin.getX(), stub.spot().getY() - origin.getY(), stub.spot().getZ() - origin.getZ());
        IPPortalSectionPieces.putModel(context, poses, model, stub.track(), data, RANDOM, light,
            quad -> IPPortalSectionPieces.pastFace(quad, toPortal));
        // popping restores the pose stack for the next stub.
        poses.popPose();
    }
}
