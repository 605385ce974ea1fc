/*
 * Draws flat belt ends that run into a portal block. The belt is cut to a half on its own side,
 * and a loop end is drawn beyond the portal when nothing continues the belt there. Each portal
 * walk gets a fresh BeltScan. Its cell callback sorts every matching belt end into JOINED, ALONE
 * or APART and records the far-side loops. Its finish swaps both results into the volatile maps
 * and queues updates for belts whose mode changed. drawVanilla reads the mode to choose a model
 * and a half, and onRenderStage draws the recorded loops. Both use HalfModel, which cuts quads
 * against a plane through the block centre, cached per model and direction.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltPart;
import com.simibubi.create.content.kinetics.belt.BeltRenderer;
import com.simibubi.create.content.kinetics.belt.BeltSlope;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.model.baked.BakedModelBuilder;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.util.RendererReloadCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.math.AngleHelper;
import net.createmod.catnip.render.SpriteShiftEntry;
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
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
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
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFaces;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFrame;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalPieceWalk;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalShipFramesClient;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalWorldEffect;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

/**
 * Draws flat belt ends that meet a portal: the belt is clipped to the half on its own side of the
 * portal, and where nothing continues it on the far side, its loop end is drawn there instead.
 *
 * <p>Which belt ends meet which is found by the portal walk (see {@link IPPortalPieceWalk}).
 */
public final class IPCreatePortalBeltLook {
    /**
     * Only static members are used; no instance is ever made.
     */
    private IPCreatePortalBeltLook() {}
    
    /**
     * The direction in which this belt's end runs into a portal, if it is a flat belt end facing one.
     */
    @Nullable
    public static Direction portalSide(BlockGetter level, BlockPos pos, BlockState state) {
        // Anything but a belt block has no portal side.
        if (!AllBlocks.BELT.has(state)) {
            return null;
        }
        // Sloped belts never count; only horizontal ones can run straight into a portal's side.
        if (state.getValue(BeltBlock.SLOPE) != BeltSlope.HORIZONTAL) {
            return null;
        }
        BeltPart part = state.getValue(BeltBlock.PART);
        // Only the first and last pieces of a run have an open end, so middle and other parts
        // return null.
        if (part != BeltPart.START && part != BeltPart.END) {
            return null;
        }
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        // An END piece runs out along its facing and a START piece runs out the opposite way; for
        // a belt facing north, END gives north and START gives south.
        Direction out = part == BeltPart.END ? facing : facing.getOpposite();
        // The direction counts only when IPPortalFaces.facesPortalBlock accepts the block one step
        // that way for that direction.
        return IPPortalFaces.facesPortalBlock(level.getBlockState(pos.relative(out)), out) ? out : null;
    }
    
    /**
     * The plain belt model.
     */
    public static PartialModel straight(boolean bottom) {
        // The start and end flags are both false, so unlike drawVanilla's APART choice this never
        // picks an end piece.
        return BeltRenderer.getBeltPartial(false, false, false, bottom);
    }
    
    /**
     * As a record it has value equality, so equal partial and direction pairs share one cache
     * entry in both caches.
     */
    private record Half(PartialModel partial, Direction away) {
    }
    
    /**
     * Flywheel models built from the cut baked model, one per Half key.
     */
    private static final RendererReloadCache<Half, Model> HALF_MODEL = new RendererReloadCache<>(key -> {
        return new BakedModelBuilder(new HalfModel(key.partial().get(), key.away()))
            .build();
    });
    
    /**
     * Buffers for the non-instanced path, built for the default belt state from the same cut
     * model.
     */
    private static final RendererReloadCache<Half, SuperByteBuffer> HALF_BUFFER = new RendererReloadCache<>(key -> {
        return SuperBufferFactory.getInstance().createForBlock(
            new HalfModel(key.partial().get(), key.away()), AllBlocks.BELT.getDefaultState());
    });
    
    /**
     * How far short of the portal a head-on half is drawn.
     */
    public static final float LOOP_SHORT = 0.01f;
    
    /**
     * The half of one belt model to keep, measured in the model's own axes.
     */
    private static Half half(PartialModel model, float yRot, Direction awayWorld) {
        // undo the model's Y rotation to get the direction in model space
        Vector3f awayModel = new Quaternionf().rotationY((float) Math.toRadians(yRot)).conjugate()
            .transform(new Vector3f(awayWorld.getStepX(), awayWorld.getStepY(), awayWorld.getStepZ()));
        // The conjugate undoes the Y rotation and getNearest snaps away float error; for yRot 90
        // and east (1,0,0) the result is (0,0,1), so south is the model-space direction.
        return new Half(model, Direction.getNearest(awayModel.x(), awayModel.y(), awayModel.z()));
    }
    
    /**
     * The half of one belt model; the renderer caches it, so this is cheap to call again.
     */
    public static Model halfModel(PartialModel model, float yRot, Direction awayWorld) {
        // The same half choice as the buffer path in drawVanilla, but returned as a Flywheel
        // model.
        return HALF_MODEL.get(half(model, yRot, awayWorld));
    }
    
    public enum Mode {
        /**
         * It continues into a belt of the same speed on the far side.
         */
        JOINED,
        /**
         * No belt continues it on the far side.
         */
        ALONE,
        /**
         * There is a belt on the far side, but it does not continue this one: two runs meeting head on.
         */
        APART
    }
    
    /**
     * A belt end with no belt continuing it on the far side, where its loop end is drawn.
     */
    private record FarLoop(BlockPos cell, Direction out, BeltBlockEntity near, Direction nearOut,
                           @Nullable IPPortalFrame frame) {
        
        @Nullable
        public IPPortalFrame frame() {
            return frame;
        }
    }
    
    // swapped whole, so render threads read them unlocked
    private static volatile Map<ResourceKey<Level>, Map<BlockPos, Mode>> modes = Map.of();
    /**
     * Far loops per dimension, read by onRenderStage on the render thread.
     */
    private static volatile Map<ResourceKey<Level>, List<FarLoop>> loops = Map.of();
    
    /**
     * An end that the last scan did not record, or a dimension with no entry, reads as JOINED.
     */
    public static Mode mode(Level level, BlockPos pos) {
        Map<BlockPos, Mode> here = modes.get(level.dimension());
        Mode mode = here == null ? null : here.get(pos);
        return mode == null ? Mode.JOINED : mode;
    }
    
    /**
     * When a portal block appears or goes, the belts beside it are updated.
     */
    static void onBlockChanged(Level level, BlockPos pos, BlockState oldState, BlockState newState) {
        // One side of the change has to be a portal placeholder block.
        boolean portal = oldState.getBlock() == PortalPlaceholderBlock.instance
            || newState.getBlock() == PortalPlaceholderBlock.instance;
        // A change that keeps the same block, such as a state change on a portal block, adds or
        // removes no portal.
        if (!portal || oldState.getBlock() == newState.getBlock()) {
            return;
        }
        // Only horizontal neighbours are checked, since portalSide only accepts flat belt ends.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (level.getBlockEntity(pos.relative(side)) instanceof BeltBlockEntity belt) {
                IPPortalWorldEffect.queueUpdate(belt);
            }
        }
    }
    
    /**
     * The belts' part in the portal walk.
     */
    static final IPPortalPieceWalk.Scanner SCANNER = new IPPortalPieceWalk.Scanner() {
        @Override
        public IPPortalPieceWalk.Scan newScan() {
            // A fresh scan per walk, so its maps start empty and can be published whole when it
            // finishes.
            return new BeltScan();
        }
        
        @Override
        public void onBlockChanged(Level level, BlockPos pos, BlockState oldState, BlockState newState) {
            // Block changes go to the same handler as the static helper.
            IPCreatePortalBeltLook.onBlockChanged(level, pos, oldState, newState);
        }
    };
    
    /**
     * Fills its own maps during one walk and publishes them only in finish, so readers never see a
     * half-built result.
     */
    static final class BeltScan implements IPPortalPieceWalk.Scan {
        private final Map<ResourceKey<Level>, Map<BlockPos, Mode>> found = new HashMap<>();
        private final Map<ResourceKey<Level>, List<FarLoop>> farLoops = new HashMap<>();
        
        @Override
        public boolean wants(IPPortalPieceWalk.Side side) {
            return !side.front().getAxis().isVertical(); // a flat belt cannot run through a floor or ceiling
        }
        
        @Override
        public void cell(IPPortalPieceWalk.Side side, BlockPos cell, Vec3 worldCentre) {
            ClientLevel world = side.world();
            Direction front = side.front();
            Direction out = front.getOpposite(); // the direction it would carry through the portal
            // The belt that could meet this portal cell sits one step toward front, and its end
            // must run back along out into the cell.
            BlockPos end = cell.relative(front);
            if (world.getBlockEntity(end) instanceof BeltBlockEntity near
                && portalSide(world, end, near.getBlockState()) == out) {
                // Stays ALONE when the walk finds no far cell for this point.
                Mode mode = Mode.ALONE;
                IPPortalPieceWalk.FarCell far = side.far(worldCentre);
                if (far != null) {
                    ClientLevel farWorld = far.world();
                    Direction farOut = far.out();
                    // A far belt counts only if its own open end runs back toward the same portal,
                    // opposite to far.out().
                    if (farWorld.getBlockEntity(far.end())
                        instanceof BeltBlockEntity farBelt
                        && portalSide(farWorld, far.end(), farBelt.getBlockState()) == farOut.getOpposite()) {
                        // Two facing belts are JOINED unless apart finds differing speeds or
                        // matching travel senses.
                        mode = apart(near, out, farBelt, farOut.getOpposite()) ? Mode.APART : Mode.JOINED;
                    } else if (!farOut.getAxis().isVertical()) {
                        farLoops.computeIfAbsent(farWorld.dimension(), d -> new ArrayList<>())
                            .add(new FarLoop(far.cell(), farOut, near, out, far.frame()));
                    }
                }
                // An immutable copy is stored, so the key cannot change if the walk reuses mutable
                // positions.
                found.computeIfAbsent(world.dimension(), d -> new HashMap<>())
                    .put(end.immutable(), mode);
            }
        }
        
        /**
         * Publishes what this scan found and updates every belt whose mode changed.
         */
        @Override
        public void finish(Collection<ClientLevel> worlds, boolean important) {
            // The old map is captured before the swap so changes can be found; the volatile writes
            // hand render threads whole maps.
            Map<ResourceKey<Level>, Map<BlockPos, Mode>> previous = modes;
            modes = found;
            loops = farLoops;
            for (ClientLevel world : worlds) {
                Map<BlockPos, Mode> before = previous.getOrDefault(world.dimension(), Map.of());
                Map<BlockPos, Mode> now = found.getOrDefault(world.dimension(), Map.of());
                // The union of old and new ends is checked, so an end that vanished (now null) is
                // updated as well as a new one.
                Set<BlockPos> ends = new HashSet<>(before.keySet());
                ends.addAll(now.keySet());
                for (BlockPos end : ends) {
                    if (before.get(end) != now.get(end)
                        && world.getBlockEntity(end) instanceof BeltBlockEntity belt) {
                        IPPortalWorldEffect.queueUpdate(belt);
                    }
                }
            }
        }
    }
    
    private static boolean apart(BeltBlockEntity a, Direction aOut, BeltBlockEntity b, Direction bOut) {
        // Speeds are compared as magnitudes, so the sign of rotation alone never makes two belts
        // apart.
        float sa = Math.abs(a.getSpeed());
        float sb = Math.abs(b.getSpeed());
        // The tolerance is 1e-3 of the larger speed, with a floor of 1: 32 against 32.02 differ by
        // 0.02, under 0.032, so they count as equal; 16 against 32 is apart.
        if (Math.abs(sa - sb) > 1e-3f * Math.max(1f, Math.max(sa, sb))) {
            return true;
        }
        // equal speed: apart when both run toward their portal or both away from it
        return sa != 0 && (a.getMovementFacing() == aOut) == (b.getMovementFacing() == bOut);
    }
    
    /**
     * Draws the half of a belt end that meets a portal.
     *
     * @return the plain model, or null if the belt does not meet a portal.
     */
    @Nullable
    public static PartialModel drawVanilla(
        BeltBlockEntity be,
        boolean bottom,
        PoseStack ms,
        MultiBufferSource buffer,
        int light
    ) {
        Level level = be.getLevel();
        BlockState state = be.getBlockState();
        // A belt entity with no level is drawn the ordinary way.
        Direction out = level == null ? null : portalSide(level, be.getBlockPos(), state);
        if (out == null) {
            return null;
        }
        Direction dir = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        float yRot = AngleHelper.horizontalAngle(dir);
        // Only APART changes what is drawn; JOINED and ALONE both draw the straight half.
        boolean apart = mode(level, be.getBlockPos()) == Mode.APART;
        BeltPart part = state.getValue(BeltBlock.PART);
        // head on, the belt's own end piece is drawn at the portal
        PartialModel partial = apart
            ? BeltRenderer.getBeltPartial(false, part == BeltPart.START, part == BeltPart.END, bottom)
            : straight(bottom);
        // Without APART, away is out, keeping the half away from the portal; with APART it is
        // reversed, keeping the end piece's half nearest the portal.
        SuperByteBuffer piece = HALF_BUFFER.get(
            half(partial, yRot, apart ? out.getOpposite() : out)
        );
        // For east as out, the straight half covers x 0 to 0.5 and moves to 1 to 1.5; the APART
        // half covers 0.5 to 1 and moves to 0.99 to 1.49, ending 0.01 short of the straight half's
        // far edge.
        double shift = apart ? 0.5 - LOOP_SHORT : 1.0D; // how far toward the portal the piece is moved
        drawScrolling(
            piece,
            level, dir, be.getSpeed(), be.color.orElse(null), bottom,
            apart ? 0.5 : 0.0,
            new Vec3(out.getStepX() * shift, 0.0D, out.getStepZ() * shift),
            yRot, ms, buffer.getBuffer(RenderType.solid()), light
        );
        // A non-null result is returned only on the path that drew a piece.
        return straight(bottom);
    }
    
    /**
     * Draws the piece with its texture scrolling the way the belt renderer scrolls a belt.
     */
    private static void drawScrolling(
        SuperByteBuffer piece,
        Level level,
        Direction dir,
        float beltSpeed,
        @Nullable DyeColor color,
        boolean bottom,
        double phase,
        Vec3 offset,
        float yRot,
        PoseStack ms,
        VertexConsumer consumer,
        int light
    ) {
        // Picks the scrolling sprite for this colour and the top or bottom run.
        SpriteShiftEntry shift = BeltRenderer.getSpriteShiftEntry(color, false, bottom);
        float speed = beltSpeed;
        double scroll = phase;
        // A still, undyed belt gets no time term, so only the phase is applied.
        if (speed != 0.0f || color != null) {
            // The render time takes the sign of the facing's axis direction, and on the X axis the
            // speed is negated as well.
            float time = AnimationTickHolder.getRenderTime(level) * dir.getAxisDirection().getStep();
            if (dir.getAxis() == Direction.Axis.X) {
                speed = -speed;
            }
            // The bottom run is offset by half a cycle from the top.
            scroll += speed * time / 504.0 + (bottom ? 0.5 : 0);
        }
        if (scroll != 0.0D) {
            float spriteSize = shift.getTarget().getV1() - shift.getTarget().getV0();
            // Only the fraction is kept: 2.3 becomes 0.3 and -0.2 becomes 0.8, because floor(-0.2)
            // is -1.
            scroll -= Math.floor(scroll);
            // The fraction is scaled to half the sprite's V span.
            piece.shiftUVScrolling(shift, (float) (scroll * spriteSize * 0.5));
        }
        PoseStack place = new PoseStack();
        // The offset is added before the rotation, so it stays in world axes while the piece turns
        // about its own centre.
        place.translate(offset.x() + 0.5, offset.y() + 0.5, offset.z() + 0.5);
        place.mulPose(Axis.YP.rotationDegrees(yRot));
        place.translate(-0.5, -0.5, -0.5);
        // The piece is a shared cached buffer, so light and transform are set right before each
        // render.
        piece.light(light);
        piece.transform(place);
        piece.renderInto(ms, consumer);
    }
    
    /**
     * Draws, after the block entities, the loop end on the far side of each belt that nothing continues there.
     */
    public static void onRenderStage(RenderLevelStageEvent event) {
        // Loops are drawn once per frame, at the stage after block entities.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Only loops recorded for the current client dimension are drawn.
        List<FarLoop> here = level == null ? null : loops.get(level.dimension());
        if (here == null || here.isEmpty()) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        MultiBufferSource source = IPIrisCompat.beginBlockEntity(buffers, AllBlocks.BELT.getDefaultState());
        // The finally block makes sure endBlockEntity always pairs with beginBlockEntity, even if
        // drawing throws.
        try {
            VertexConsumer consumer = source.getBuffer(RenderType.solid());
            PoseStack pose = new PoseStack();
            for (FarLoop loop : here) {
                BeltBlockEntity near = loop.near();
                // A removed or levelless near belt, or an unloaded far cell, is skipped for this
                // frame.
                if (near.isRemoved() || near.getLevel() == null || !level.isLoaded(loop.cell())) {
                    continue;
                }
                // on a ship, the loop follows the ship's render pose
                Matrix4d place = new Matrix4d().translation(-camera.x, -camera.y, -camera.z);
                if (loop.frame() != null) {
                    Matrix4d ship = IPPortalShipFramesClient.renderPose(loop.frame());
                    if (ship == null) {
                        continue; // no pose for the ship yet
                    }
                    place.mul(ship);
                }
                place.translate(loop.cell().getX(), loop.cell().getY(), loop.cell().getZ());
                Matrix4f drawing = new Matrix4f(place);
                pose.setIdentity();
                pose.last().pose().set(drawing);
                // The normal matrix is derived from the same transform, so lighting follows the
                // ship's rotation.
                pose.last().normal().set(new Matrix3f(drawing).normal());
                float speed = loopSpeed(near, loop);
                float yRot = AngleHelper.horizontalAngle(loop.out());
                int light = LevelRenderer.getLightColor(level, loop.cell());
                // Both the bottom and the top runs of the loop are drawn.
                for (boolean bottom : new boolean[] {true, false}) {
                    // The end piece's half on the loop.out() side is kept and drawn in the far
                    // cell itself, with no offset.
                    SuperByteBuffer piece = HALF_BUFFER.get(half(
                        BeltRenderer.getBeltPartial(false, false, true, bottom), yRot, loop.out().getOpposite()
                    ));
                    drawScrolling(
                        piece, near.getLevel(), loop.out(), speed, near.color.orElse(null),
                        bottom, 0.0, Vec3.ZERO, yRot, pose, consumer, light
                    );
                }
            }
        } finally {
            IPIrisCompat.endBlockEntity();
        }
        // The solid batch is flushed here, so the loop vertices are drawn during this stage.
        buffers.endBatch(RenderType.solid());
    }
    
    /**
     * The speed that scrolls the loop end the same way the near belt moves.
     */
    private static float loopSpeed(BeltBlockEntity near, FarLoop loop) {
        // A still near belt gives a still loop.
        float speed = Math.abs(near.getSpeed());
        if (speed == 0.0f) {
            return 0.0f;
        }
        // If the near belt runs into its portal, the loop should move along loop.out(), otherwise
        // against it.
        Direction wanted = near.getMovementFacing() == loop.nearOut() ? loop.out() : loop.out().getOpposite();
        Direction.Axis axis = loop.out().getAxis();
        // The positive direction is west on the X axis and south on the Z axis, matching the
        // X-axis negation in drawScrolling.
        Direction positive = Direction.fromAxisAndDirection(
            axis, axis == Direction.Axis.X
                ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE
        );
        // With a near speed of -32 running into its portal and loop.out() south, wanted is south,
        // which is positive, so 32 is returned.
        return wanted == positive ? speed : -speed;
    }
    
    /**
     * Keeps only the part of the wrapped model that lies on the near side of the plane through the
     * block centre facing {@code away}, measured in the model's own space.
     */
    private static final class HalfModel extends BakedModelWrapper<BakedModel> {
        /**
         * The direction whose side of the centre plane is removed.
         */
        private final Direction away;
        
        HalfModel(BakedModel model, Direction away) {
            super(model);
            this.away = away;
        }
        
        private float distance(int[] vertices, int base) {
            // Signed distance of a vertex from the block centre along away, read from the first
            // three ints as float x, y and z; vertex (1, 0.5, 0.2) with east gives 0.5, so it lies
            // on the cut side.
            return (Float.intBitsToFloat(vertices[base]) - 0.5f) * away.getStepX()
                + (Float.intBitsToFloat(vertices[base + 1]) - 0.5f) * away.getStepY()
                + (Float.intBitsToFloat(vertices[base + 2]) - 0.5f) * away.getStepZ();
        }
        
        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
            // Both getQuads overloads cut, so either call path gets only the kept half.
            return cut(super.getQuads(state, side, random));
        }
        
        @Override
        public List<BakedQuad> getQuads(
            @Nullable BlockState state, @Nullable Direction side,
            RandomSource random, ModelData data, @Nullable RenderType renderType
        ) {
            return cut(super.getQuads(state, side, random, data, renderType));
        }
        
        private List<BakedQuad> cut(List<BakedQuad> quads) {
            List<BakedQuad> kept = new ArrayList<>(quads.size());
            for (BakedQuad quad : quads) {
                cutQuad(quad, kept);
            }
            return kept;
        }
        
        private void cutQuad(BakedQuad quad, List<BakedQuad> out) {
            int[] vertices = quad.getVertices();
            // Each quad is taken to have four vertices, so stride is the number of ints per
            // vertex.
            int stride = vertices.length / 4;
            float[] d = new float[4];
            boolean any = false;
            boolean all = true;
            for (int i = 0; i < 4; i++) {
                d[i] = distance(vertices, i * stride);
                // The 1e-5 tolerance counts vertices lying on the plane as kept.
                any |= d[i] <= 1e-5f;
                all &= d[i] <= 1e-5f;
            }
            if (all) {
                out.add(quad); // wholly on the kept side
                return;
            }
            if (!any) {
                // With no vertex kept, the quad is dropped.
                return;
            }
            // The quad is clipped to the kept side, which leaves three to five points.
            List<int[]> polygon = new ArrayList<>(5);
            for (int i = 0; i < 4; i++) {
                int j = (i + 1) % 4;
                boolean inI = d[i] <= 1e-5f;
                boolean inJ = d[j] <= 1e-5f;
                if (inI) {
                    polygon.add(vertex(vertices, i * stride, stride));
                }
                if (inI != inJ) {
                    // t is where the edge crosses the plane: d values of -0.5 and 0.5 give t =
                    // 0.5, the edge's midpoint.
                    float t = d[i] / (d[i] - d[j]);
                    int[] v = vertex(vertices, i * stride, stride);
                    // interpolate the position and the texture coordinates; the rest is copied
                    for (int k : new int[] {0, 1, 2, 4, 5}) {
                        float a = Float.intBitsToFloat(vertices[i * stride + k]);
                        float b = Float.intBitsToFloat(vertices[j * stride + k]);
                        v[k] = Float.floatToRawIntBits(a + (b - a) * t);
                    }
                    polygon.add(v);
                }
            }
            if (polygon.size() < 3) {
                return; // only touches the plane
            }
            // Three points become a quad with the third point repeated, and four are emitted as
            // they stand.
            emit(quad, stride, polygon.get(0), polygon.get(1), polygon.get(2),
                polygon.size() > 3 ? polygon.get(3) : polygon.get(2), out);
            if (polygon.size() == 5) {
                // Five points arise when one corner is cut off; the last three form a second,
                // degenerate quad with its final point repeated.
                emit(quad, stride, polygon.get(0), polygon.get(3), polygon.get(4), polygon.get(4), out);
            }
        }
        
        private static int[] vertex(int[] vertices, int base, int stride) {
            int[] v = new int[stride];
            System.arraycopy(vertices, base, v, 0, stride);
            return v;
        }
        
        /**
         * Each new quad keeps the tint, face, sprite, shading and ambient occlusion of the quad it
         * was cut from.
         */
        private static void emit(BakedQuad like, int stride, int[] a, int[] b, int[] c, int[] e, List<BakedQuad> out) {
            int[] vertices = new int[stride * 4];
            System.arraycopy(a, 0, vertices, 0, stride);
            System.arraycopy(b, 0, vertices, stride, stride);
            System.arraycopy(c, 0, vertices, stride * 2, stride);
            System.arraycopy(e, 0, vertices, stride * 3, stride);
            out.add(new BakedQuad(vertices, like.getTintIndex(), like.getDirection(), like.getSprite(),
                like.isShade(), like.hasAmbientOcclusion()));
        }
    }
}
