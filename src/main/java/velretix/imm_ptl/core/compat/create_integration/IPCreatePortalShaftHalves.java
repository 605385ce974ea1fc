/*
 * Finds where a Create shaft ends against a portal and gives each such end an open, spinning half
 * shaft on both sides of the portal. When two shafts meet through a portal, it records a phase
 * correction instead of the far half. A portal piece walk feeds cells to ShaftScan.cell, which
 * collects halves, piece targets and phase shifts per scan. ShaftScan.finish then publishes the
 * shifts and targets and stores two lists per level: all, for the direct draw in onRenderStage,
 * and halves, for HalvesVisual. HalvesVisual rebuilds its instances only when the halves list
 * object changes, so finish replaces a list only when its contents differ.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.AllShapes;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityVisual;
import com.simibubi.create.content.kinetics.base.RotatingInstance;
import com.simibubi.create.foundation.render.AllInstanceTypes;

import dev.engine_room.flywheel.api.instance.Instancer;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visual.EffectVisual;
import dev.engine_room.flywheel.api.visualization.VisualEmbedding;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import dev.engine_room.flywheel.lib.model.baked.BakedModelBuilder;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.util.RendererReloadCache;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.render.SuperBufferFactory;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import velretix.imm_ptl.core.compat.iris_integration.IPIrisCompat;
import velretix.imm_ptl.core.compat.mixin_create.IPRotationPropagatorInvoker;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFaces;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFrame;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalPieceKind;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalPieceTargets;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalPieceWalk;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalShipFramesClient;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalWorldEffect;

/**
 * Draws open shaft halves where a Create shaft ends against a portal, on both sides of it, and
 * records phase corrections for shafts that meet each other through a portal.
 *
 * <p>With a visualizer the halves are drawn as rotating instances; without one they are drawn
 * directly at the block entity render stage.</p>
 */
public final class IPCreatePortalShaftHalves {
    
    // Game ticks between light refreshes of the instanced halves.
    private static final int LIGHT_TICKS = 10;
    
    /**
     * One half's place and drawing. {@code cell} is the cell the half is drawn in; {@code base}
     * is the rotation that points the model's z axis along the shaft; {@code axis} is the axis it
     * turns about; {@code offset} is its rotation offset in degrees. {@code source} is the shaft
     * end that drives the half and {@code sourceSide} the side of it facing the half.
     * {@code ship} is the frame the half lies on, null for the world. {@code embedding} is the
     * visual embedding the half is drawn in, null when it is drawn without one.
     */
    record Half(
        BlockPos cell,
        Quaternionf base,
        Vector3f axis,
        float offset,
        KineticBlockEntity source,
        Direction sourceSide,
        @Nullable IPPortalFrame ship,
        @Nullable VisualEmbedding embedding
    ) {
        /**
         * Returns a copy that differs only in the embedding; finish uses it once a ship half's
         * embedding has been found.
         */
        Half withEmbedding(VisualEmbedding e) {
            return new Half(cell, base, axis, offset, source, sourceSide, ship, e);
        }
        
        /**
         * Returns the record field unchanged; the override only adds the Nullable annotation.
         */
        public @Nullable IPPortalFrame ship() {
            return ship;
        }
        
        public @Nullable VisualEmbedding embedding() {
            return embedding;
        }
    }
    
    /**
     * Flywheel model of the half shaft with its centre-plane quads removed, kept per partial
     * model; HalvesVisual instances this.
     */
    private static final RendererReloadCache<PartialModel, Model> OPEN_HALF = new RendererReloadCache<>(partial ->
        new BakedModelBuilder(new WithoutCentreFace(partial.get())).build()
    );
    
    /**
     * Buffer for the direct draw, built from the same trimmed model with the Z-axis shaft state,
     * because every half's base rotation is measured from the model's z axis.
     */
    private static final RendererReloadCache<PartialModel, SuperByteBuffer> OPEN_HALF_BUFFER =
        new RendererReloadCache<>(partial -> SuperBufferFactory.getInstance().createForBlock(
            new WithoutCentreFace(partial.get()),
            KineticBlockEntityRenderer.shaft(Direction.Axis.Z)
        ));
    
    /**
     * Accumulator for one walk: cell fills the three maps and finish publishes them, so each scan
     * starts from empty maps.
     */
    static final class ShaftScan implements IPPortalPieceWalk.Scan {
        // The halves found in this scan, per level.
        private final Map<ClientLevel, List<Half>> found = new IdentityHashMap<>();
        // Phase corrections for shafts that meet a shaft through a portal.
        private final Map<IPCreatePortalShaftPhase.Key, IPCreatePortalShaftPhase.Shift> shifts =
            IPCreatePortalShaftPhase.newFound();
        // The far halves' cells, as piece targets per dimension.
        private final Map<ResourceKey<Level>, Map<BlockPos, IPPortalPieceTargets.Piece>> targets = new HashMap<>();
        
        @Override
        public boolean wants(IPPortalPieceWalk.Side side) {
            // Every portal side is scanned, whether or not it lies on a ship.
            return true;
        }
        
        @Override
        public void cell(IPPortalPieceWalk.Side side, BlockPos cell, Vec3 worldCentre) {
            var world = side.world();
            var frame = side.frame();
            Direction front = side.front();
            Direction behind = front.getOpposite();
            Direction.Axis axis = front.getAxis();
            Vector3f axisVector = Direction.get(Direction.AxisDirection.POSITIVE, axis).step();
            // The shaft must sit one block in front of the portal cell with its shaft facing back
            // toward the cell; shaftEnd returns null otherwise and the cell is skipped.
            var endPos = cell.relative(front);
            var source = shaftEnd(world, endPos, behind);
            if (source == null) {
                return;
            }
            // far is null when the cell has no counterpart beyond the portal, and then only the
            // near half is added.
            var far = side.far(worldCentre);
            // If a piece at the far end outranks a shaft, neither half is drawn for this cell.
            if (far != null && IPPortalPieceKind.at(far.world(), far.end(), far.out().getOpposite())
                .outranks(IPCreatePortalEnds.SHAFT)) {
                return;
            }
            // The half starts at the same angle as the driving shaft: Create's position-based
            // offset plus the block entity's own angle offset about that axis.
            float offset = KineticBlockEntityVisual.rotationOffset(
                source.getBlockState(), axis, endPos
            ) + source.getRotationAngleOffset(axis);
            // The near half's model z axis points along front, toward the shaft, and it turns
            // about the positive axis whatever the shaft's facing.
            add(found, world, new Half(
                cell.immutable(), pointing(front), axisVector,
                offset, source, behind, frame, null
            ));
            if (far != null) {
                stub(far, behind, axisVector, offset, source, found, shifts, targets);
            }
        }
        
        @Override
        public void finish(Collection<ClientLevel> worlds, boolean important) {
            // Shifts and targets are published before the per-level lists, once for the whole
            // scan.
            IPCreatePortalShaftPhase.update(shifts);
            IPPortalPieceTargets.set(IPCreatePortalEnds.SHAFT, targets);
            // A level's effect holds the level, so the weak key alone never lets it go: levels
            // no longer among the client worlds are dropped here.
            EFFECTS.keySet().retainAll(worlds);
            for (var world : worlds) {
                List<Half> halves = found.getOrDefault(world, List.of());
                // The flag passed is whether this level has any halves; a null effect means there
                // is nothing to update for this level.
                var effect = IPPortalWorldEffect.of(EFFECTS, world, !halves.isEmpty(), Halves::new);
                if (effect == null) {
                    continue;
                }
                // Assigning only when the contents differ keeps the list object the same between
                // unchanged scans, and HalvesVisual compares lists by identity.
                if (!effect.all.equals(halves)) {
                    effect.all = List.copyOf(halves);
                }
                // A half on a ship is instanced only once that ship has an embedding.
                var manager = effect.attach();
                List<Half> drawn = new ArrayList<>(halves.size());
                for (var half : halves) {
                    if (half.ship() == null) {
                        drawn.add(half);
                        continue;
                    }
                    // An embedding is looked up only when a visualization manager is attached and
                    // IPPortalFaces.SABLE is set; otherwise the ship half stays out of the
                    // instanced list but remains in all.
                    var embedding = manager != null
                        && IPPortalFaces.SABLE
                        ? IPPortalShipFramesClient.embeddingOf(manager, half.ship())
                        : null;
                    if (embedding != null) {
                        drawn.add(half.withEmbedding(embedding));
                    }
                }
                // As for all, the list is replaced only on a real change, so the visual does not
                // rebuild every scan.
                if (!effect.halves.equals(drawn)) {
                    effect.halves = List.copyOf(drawn);
                }
            }
        }
    }
    
    public static void onRenderStage(RenderLevelStageEvent event) {
        // The halves are drawn once per frame, after block entities have been drawn.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        var effect = level == null ? null : EFFECTS.get(level);
        // Nothing is drawn when the level has no effect or no halves.
        if (effect == null || effect.all.isEmpty()) {
            return;
        }
        if (VisualizationManager.supportsVisualization(level)) {
            // The visual instances the halves instead.
            return;
        }
        // Without a visualizer every half is drawn here, placed by its ship's pose if it has one.
        var half = OPEN_HALF_BUFFER.get(AllPartialModels.SHAFT_HALF);
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // The Iris compatibility hook wraps the buffer source for block-entity drawing, and the
        // finally block always closes it, even if drawing throws.
        MultiBufferSource source = IPIrisCompat.beginBlockEntity(
            buffers, KineticBlockEntityRenderer.shaft(Direction.Axis.Z)
        );
        try {
        
        VertexConsumer consumer = source.getBuffer(RenderType.solid());
        PoseStack pose = new PoseStack();
        for (var h : effect.all) {
            // Each half's matrix is made relative to the camera first, then the ship pose is
            // applied, then the cell offset; it is composed in doubles and narrowed to float once.
            Matrix4d place = new Matrix4d().translation(-camera.x, -camera.y, -camera.z);
            if (h.ship() != null) {
                var frame = IPPortalFaces.SABLE
                    ? IPPortalShipFramesClient.renderPose(h.ship())
                    : null;
                // A ship half is skipped for this frame when its ship has no render pose.
                if (frame == null) {
                    continue;
                }
                place.mul(frame);
            }
            place.translate(h.cell().getX(), h.cell().getY(), h.cell().getZ());
            Matrix4f drawing = new Matrix4f(place);
            pose.last().pose().set(drawing);
            // The normal matrix is derived from the same pose so lighting normals follow any ship
            // rotation.
            pose.last().normal().set(new Matrix3f(drawing).normal());
            
            var be = h.source();
            var beLevel = be.getLevel();
            // A removed source, or one with no level, freezes the half at its offset.
            float speed = be.isRemoved() || beLevel == null
                ? 0.0F
                : faceSpeed(be, h.sourceSide());
            // rpm times 0.3 gives degrees per tick (360 degrees, 60 seconds, 20 ticks), for
            // example 32 rpm at render time 100 gives 960, which wraps to 240 with a zero offset.
            float degrees = speed == 0.0F
                ? h.offset()
                : (AnimationTickHolder.getRenderTime(beLevel) * speed * 3.0F / 10.0F + h.offset()) % 360.0F;
            // The spin about the half's axis and its base rotation are both applied about the
            // block centre, so the half turns in place.
            half.center()
                .rotate(new Quaternionf().rotationAxis((float) Math.toRadians(degrees), h.axis()))
                .rotate(h.base())
                .uncenter();
            // Light is sampled at the half's own cell, not at the source shaft.
            half.light(LevelRenderer.getLightColor(level, h.cell()));
            half.renderInto(pose, consumer);
        }
        } finally {
            IPIrisCompat.endBlockEntity();
        }
        // Flushes the solid batch so the halves are drawn at this stage.
        buffers.endBatch(RenderType.solid());
    }
    
    /**
     * Handles the far side of a shaft end at a portal: if a shaft ends there too, records the
     * phase correction between the two; otherwise, unless a higher-ranked piece ends there, adds
     * a half at the far cell and registers it as a piece target.
     */
    private static void stub(
        IPPortalPieceWalk.FarCell far,
        Direction behind,
        Vector3f axisVector,
        float offset,
        KineticBlockEntity source,
        Map<ClientLevel, List<Half>> found,
        Map<IPCreatePortalShaftPhase.Key, IPCreatePortalShaftPhase.Shift> shifts,
        Map<ResourceKey<Level>, Map<BlockPos, IPPortalPieceTargets.Piece>> targets
    ) {
        var far0 = far.world();
        var farCell0 = far.cell();
        var farOut0 = far.out();
        var toLocal = far.turn();
        // A shaft on the far side counts only if it sits one step out from the far cell with its
        // shaft facing back toward that cell.
        var farShaft = shaftEnd(far0, farCell0.relative(farOut0), farOut0.getOpposite());
        if (farShaft != null) {
            // When two shafts meet, no far half is drawn; only their phase is matched.
            phase(source, behind, axisVector, offset, toLocal, farShaft, farOut0, shifts);
            return;
        }
        if (IPPortalPieceKind.outranked(far0, far.end(), farOut0.getOpposite(), IPCreatePortalEnds.SHAFT)) {
            return;
        }
        // Takes the near shaft's direction into the portal (behind) and turns it into the far
        // side's frame with the portal rotation.
        var base = new Quaternionf(toLocal).mul(pointing(behind));
        Vector3f farAxis = toLocal.transform(new Vector3f(axisVector));
        // Rounding snaps the turned axis to exact unit components, for example a 90 degree turn
        // may map (1,0,0) to roughly (0,0,-0.99999), which becomes (0,0,-1).
        farAxis.set(Math.round(farAxis.x), Math.round(farAxis.y), Math.round(farAxis.z));
        // The far half keeps the near source and offset, so it spins in step with the near shaft.
        add(found, far0, new Half(farCell0, base, farAxis, offset, source, behind, far.frame(), null));
        // The far half's cell becomes a piece target shaped like a half shaft.
        targets.computeIfAbsent(far0.dimension(), d -> new HashMap<>())
            .put(farCell0, new IPPortalPieceTargets.Piece(PIECES[farOut0.ordinal()], AllBlocks.SHAFT.asItem()));
    }
    
    private static void phase(
        KineticBlockEntity source,
        Direction behind,
        Vector3f axisVector,
        float offset,
        Quaternionf toLocal,
        KineticBlockEntity farShaft,
        Direction farOut0,
        Map<IPCreatePortalShaftPhase.Key, IPCreatePortalShaftPhase.Shift> shifts
    ) {
        // farAxis is the far shaft's positive axis, the axis psi is measured about.
        Vector3f farAxis = Direction.get(Direction.AxisDirection.POSITIVE, farOut0.getAxis()).step();
        Vector3f mapped = toLocal.transform(new Vector3f(axisVector));
        // sigma is +1 when the near axis carried through the portal runs along the far positive
        // axis and -1 when it runs against it, for example x mapped to -z against a z shaft gives
        // -1.
        int sigma = mapped.dot(farAxis) >= 0.0F ? 1 : -1;
        // turn is what remains of the portal rotation once both shaft directions are aligned, so
        // it can only twist about farAxis.
        var turn = new Quaternionf(toLocal).mul(pointing(behind))
            .mul(new Quaternionf(pointing(farOut0)).conjugate());
        // The angle of the portal turn about the far shaft's axis, in degrees.
        float psi = (float) Math.toDegrees(2.0 * Math.atan2(
            turn.x * farAxis.x + turn.y * farAxis.y + turn.z * farAxis.z, turn.w
        ));
        
        Direction.Axis farAx = farOut0.getAxis();
        float farRaw = KineticBlockEntityVisual.rotationOffset(
            farShaft.getBlockState(), farAx, farShaft.getBlockPos()
        ) + IPCreatePortalShaftPhase.rawAngleOffset(farShaft, farAx);
        // If the far shaft is driven from the portal side, the far shaft is shifted to follow the
        // near one; otherwise the near shaft is shifted, but only when it is driven from its
        // portal side. If neither is, no shift is recorded.
        boolean capped = drivenThroughPortal(farShaft, farOut0.getOpposite());
        if (capped) {
            // Target angle minus current angle, for example offset 22.5, psi 90, farRaw 0 and
            // sigma 1 give 112.5, which put rounds to 113.
            put(shifts, farShaft, sigma * offset + psi - farRaw);
        } else {
            if (drivenThroughPortal(source, behind)) {
                Direction.Axis nearAx = behind.getAxis();
                float nearRaw = KineticBlockEntityVisual.rotationOffset(
                    source.getBlockState(), nearAx, source.getBlockPos()
                ) + IPCreatePortalShaftPhase.rawAngleOffset(source, nearAx);
                float farAngle = farRaw + IPCreatePortalShaftPhase.extraOffset(farShaft);
                // The far angle includes the far shaft's own extra offset, and mapping it back
                // through the portal means undoing psi before applying sigma.
                put(shifts, source, sigma * (farAngle - psi) - nearRaw);
            }
        }
    }
    
    private static void put(
        Map<IPCreatePortalShaftPhase.Key, IPCreatePortalShaftPhase.Shift> shaftShifts,
        KineticBlockEntity root,
        float degrees
    ) {
        var key = IPCreatePortalShaftPhase.keyOf(root);
        if (key != null) {
            // Rounds to whole degrees and wraps into -179 to 180, for example 270 becomes -90 and
            // -30 stays -30; a null key records nothing.
            int whole = Math.floorMod(Math.round(degrees), 360);
            // The shaft is held through a WeakReference, so the recorded shift does not keep the
            // block entity alive.
            shaftShifts.put(key, new IPCreatePortalShaftPhase.Shift(whole > 180 ? whole - 360 : whole, new WeakReference<>(root)));
        }
    }
    
    /**
     * Whether {@code root} is driven by the kinetic block on its {@code side}.
     */
    private static boolean drivenThroughPortal(KineticBlockEntity root, Direction side) {
        // The source field is the position of the kinetic block driving root; a null source is
        // never counted as driven.
        return root.source != null && root.source.equals(root.getBlockPos().relative(side));
    }
    
    private static void add(Map<ClientLevel, List<Half>> found, ClientLevel world, Half half) {
        // Each level's list is created on its first half.
        found.computeIfAbsent(world, w -> new ArrayList<>()).add(half);
    }
    
    /**
     * The rotation from the +z axis to the direction of {@code side}.
     */
    private static Quaternionf pointing(Direction side) {
        // Shortest rotation from +z to the side's unit step, for example EAST turns +z by 90
        // degrees about y onto +x.
        return new Quaternionf().rotateTo(0, 0, 1, side.getStepX(), side.getStepY(), side.getStepZ());
    }
    
    /**
     * The speed of {@code be} as seen at its {@code side}.
     */
    private static float faceSpeed(KineticBlockEntity be, Direction side) {
        float speed = be.getSpeed();
        // A zero speed returns at once without asking Create's rotation propagator for the axis
        // modifier that scales the speed for that side.
        return speed == 0.0F ? 0.0F : speed * IPRotationPropagatorInvoker.ip$getAxisModifier(be, side);
    }
    
    private static @Nullable KineticBlockEntity shaftEnd(ClientLevel world, BlockPos pos, Direction side) {
        // Returns null when there is no block entity, when it is not kinetic, or when its block
        // has no shaft toward side.
        var be = world.getBlockEntity(pos);
        if (be instanceof KineticBlockEntity kinetic) {
            var state = kinetic.getBlockState();
            return state.getBlock() instanceof IRotate rotate
                && rotate.hasShaftTowards(world, pos, state, side)
                ? kinetic : null;
        }
        return null;
    }
    
    /**
     * A baked model wrapper that leaves out the quads lying in the block's z centre plane.
     */
    private static final class WithoutCentreFace extends BakedModelWrapper<BakedModel> {
        /**
         * Filters both getQuads overloads, so every caller of the wrapped model sees the trimmed
         * quads.
         */
        WithoutCentreFace(BakedModel model) {
            super(model);
        }
        
        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
            return withoutCentreFace(super.getQuads(state, side, random));
        }
        
        @Override
        public List<BakedQuad> getQuads(
            @Nullable BlockState state,
            @Nullable Direction side,
            RandomSource random,
            ModelData data,
            @Nullable RenderType renderType
        ) {
            return withoutCentreFace(super.getQuads(state, side, random, data, renderType));
        }
        
        private static List<BakedQuad> withoutCentreFace(List<BakedQuad> quads) {
            // Copies into a new list rather than editing the list from the wrapped model.
            List<BakedQuad> kept = new ArrayList<>(quads.size());
            for (BakedQuad quad : quads) {
                if (!inCentrePlane(quad)) {
                    kept.add(quad);
                }
            }
            return kept;
        }
        
        private static boolean inCentrePlane(BakedQuad quad) {
            // The quad lies in the centre plane when the z coordinate (the third word of each
            // vertex) of all four corners is 0.5.
            var vertices = quad.getVertices();
            // Each corner takes a quarter of the packed ints, and the 0.0001 tolerance absorbs
            // float rounding in the baked coordinates.
            int stride = vertices.length / 4;
            for (int i = 0; i < 4; i++) {
                if (Math.abs(Float.intBitsToFloat(vertices[i * stride + 2]) - 0.5F) > 0.0001F) {
                    return false;
                }
            }
            return true;
        }
    }
    
    /**
     * One effect per client level; finish fills this map through IPPortalWorldEffect.of, drops
     * levels the client has left, and onRenderStage reads it.
     */
    private static final Map<ClientLevel, Halves> EFFECTS = new WeakHashMap<>();
    
    /**
     * Piece outlines built from Create's six-voxel pole for each axis, indexed by Direction
     * ordinal in stub.
     */
    private static final VoxelShape[] PIECES = IPPortalPieceTargets.halves(
        d -> AllShapes.SIX_VOXEL_POLE.get(d.getAxis())
    );
    
    /**
     * Per-level store written by finish: all holds every half for the direct draw, halves only
     * those that can be instanced, each with its embedding.
     */
    private static final class Halves extends IPPortalWorldEffect {
        /**
         * Volatile so the visual's beginFrame sees the latest list that finish assigned.
         */
        volatile List<Half> halves = List.of();
        List<Half> all = List.of();
        
        Halves(ClientLevel level) {
            super(level);
        }
        
        @Override
        public EffectVisual<?> visualize(VisualizationContext context, float builtTime) {
            // The visual gets the effect itself, so it reads newly assigned lists without being
            // recreated.
            return new HalvesVisual(context, this);
        }
    }
    
    private static final class HalvesVisual implements EffectVisual<Halves>, SimpleDynamicVisual {
        private final VisualizationContext context;
        private final Halves effect;
        private List<Half> shown = List.of();
        private final List<RotatingInstance> instances = new ArrayList<>();
        /**
         * Last speed pushed to each instance, index-aligned with shown; NaN never equals a speed,
         * so every instance gets a speed on the first frame after a rebuild.
         */
        private float[] speeds = new float[0];
        // Game time of the last light refresh.
        private long litAt;
        
        HalvesVisual(VisualizationContext context, Halves effect) {
            this.context = context;
            this.effect = effect;
        }
        
        @Override
        public void beginFrame(DynamicVisual.Context ctx) {
            List<Half> now = effect.halves;
            // Identity check: finish assigns a new list only when the contents change.
            if (now != shown) {
                rebuild(now);
            }
            long time = effect.world().getGameTime();
            // Absolute difference, so a game time that jumps backwards also triggers a relight.
            boolean relight = Math.abs(time - litAt) >= LIGHT_TICKS;
            if (relight) {
                litAt = time;
            }
            for (int i = 0; i < instances.size(); i++) {
                var half = shown.get(i);
                var instance = instances.get(i);
                // Face speed in rpm times 6 gives degrees per second; a removed source stops the
                // instance.
                float speed = half.source().isRemoved()
                    ? 0.0F
                    : faceSpeed(half.source(), half.sourceSide()) * 6.0F;
                boolean dirty = false;
                // Speed is pushed only when it changed, which limits setChanged to instances that
                // actually differ.
                if (speed != speeds[i]) {
                    speeds[i] = speed;
                    instance.setRotationalSpeed(speed);
                    dirty = true;
                }
                if (relight) {
                    instance.light(LevelRenderer.getLightColor(effect.world(), half.cell()));
                    dirty = true;
                }
                if (dirty) {
                    instance.setChanged();
                }
            }
        }
        
        private void rebuild(List<Half> now) {
            // Every old instance is deleted before the new list is instanced; no instance is
            // reused.
            deleteInstances();
            shown = now;
            speeds = new float[now.size()];
            Arrays.fill(speeds, Float.NaN);
            if (now.isEmpty()) {
                return;
            }
            
            // Each half is instanced in its ship's embedding if it has one, else in the level's
            // context, positioned relative to that context's render origin.
            Model model = OPEN_HALF.get(AllPartialModels.SHAFT_HALF);
            // One instancer per context, keyed by identity, so all halves sharing an embedding or
            // the level context share an instancer.
            Map<VisualizationContext, Instancer<RotatingInstance>> instancers = new IdentityHashMap<>();
            for (var h : now) {
                VisualizationContext ctx = h.embedding() != null
                    ? h.embedding()
                    : context;
                var instancer = instancers.computeIfAbsent(
                    ctx,
                    t -> t.instancerProvider()
                        .instancer(AllInstanceTypes.ROTATING, model)
                );
                // Positions are taken relative to the chosen context's render origin, so ship
                // halves are placed in ship space.
                Vec3i origin = ctx.renderOrigin();
                RotatingInstance instance = instancer.createInstance();
                instance.rotation.set(h.base());
                instance.setRotationAxis(h.axis())
                    .setRotationOffset(h.offset())
                    .setPosition(h.cell().getX() - origin.getX(), h.cell().getY() - origin.getY(),
                        h.cell().getZ() - origin.getZ()
                    );
                instance.light(LevelRenderer.getLightColor(effect.world(), h.cell()));
                instance.setChanged();
                instances.add(instance);
            }
            // Every instance was just lit, so the relight clock restarts here.
            litAt = effect.world().getGameTime();
        }
        
        private void deleteInstances() {
            for (var instance : instances) {
                // A failing delete is ignored so the remaining instances are still deleted and the
                // list still cleared.
                try {
                    instance.delete();
                } catch (RuntimeException ignored) {
                }
            }
            instances.clear();
        }
        
        @Override
        public void update(float pt) {
        }
        
        @Override
        public void delete() {
            // Releases every instance when Flywheel removes the visual.
            deleteInstances();
        }
    }
    
    /**
     * Private constructor: the class only holds static members.
     */
    private IPCreatePortalShaftHalves() {
    }
}
