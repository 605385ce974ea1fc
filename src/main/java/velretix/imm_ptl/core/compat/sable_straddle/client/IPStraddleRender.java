/*
 * Clips rendering of ships that straddle a portal so that each drawn copy shows only the part on
 * its own side of the portal plane. It works at three levels: a shader clip equation for chunk
 * geometry, per-vertex plane clippers for block entities and entities, and whole-object WHOLE,
 * SKIP or CLIP decisions from signed corner distances. A single static `projection` field is
 * shared by all the queries. While a projection is set, `forEachProjection`,
 * `drawNearShipsOfLayer` or `withProjection` is drawing one ship mapped through a portal, and the
 * queries answer for that copy only. The field is always cleared in a `finally` block, so a draw
 * that throws cannot leave later frames projecting.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.IPCGlobal;
import velretix.imm_ptl.core.compat.iris_compatibility.IrisInterface;
import velretix.imm_ptl.core.compat.iris_compatibility.IrisPortalRenderer;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalSimilarity;
import velretix.imm_ptl.core.compat.sable_straddle.IPShipScale;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.FrontClipping;
import velretix.imm_ptl.core.render.IPPortalChain;
import velretix.imm_ptl.core.render.IPScreenRect;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.q_misc_util.my_util.Plane;

public final class IPStraddleRender {

    /**
     * Name of the vec4 shader uniform that holds the ship clip equation; `beginShipDraw` writes it
     * and `endShipDraw` resets it.
     */
    public static final String CLIP_UNIFORM = "ipa_ShipClipEquation";

    /**
     * Slack in world units added to a keep plane: +SEAM widens the kept side during a portal pass,
     * and -SEAM narrows it in the normal pass, so the two halves do not both draw exactly at the
     * plane.
     */
    private static final double SEAM = 0.01;

    /**
     * Grows an entity's bounding box on every side before the plane test, so parts drawn outside
     * the box are still counted as crossing the plane.
     */
    private static final double ENTITY_CLIP_MARGIN = 0.5;

    /**
     * Half-width, in ship blocks, of the band around the plane in which a block entity judged by
     * its centre is clipped instead of drawn whole or skipped; callers multiply it by the ship's
     * scale.
     */
    private static final double BLOCK_ENTITY_CLIP_REACH = 2.0;

    /**
     * A half-space that keeps points where `normal · (p - point) >= 0`; `across` scales the
     * negative seam so a plane seen at a reduced scale gives up less width.
     */
    public record KeepPlane(Vec3 point, Vec3 normal, double across) {
        public KeepPlane(Vec3 point, Vec3 normal) {
            this(point, normal, 1.0);
        }

        public double reach() {
            // Outside a portal pass with across 0.5, this gives -0.01 × 0.5 = -0.005; any across
            // of 1 or more gives the full -0.01, and a portal pass always gives +0.01.
            return PortalRendering.isRendering() ? SEAM : -SEAM * Math.min(1.0, across);
        }

        boolean keeps(Vec3 p) {
            // Points exactly on the plane count as kept; the seam is not applied here.
            return normal.dot(p.subtract(point)) >= 0.0;
        }

        /**
         * Signed distance, exact only when `normal` has unit length; positive means the kept side.
         */
        public double distance(Vec3 p) {
            return normal.dot(p.subtract(point));
        }
    }

    /**
     * One ship copy being drawn through a portal: the mapped pose to draw at, the plane that
     * bounds it, and the similarity that maps it. `session` is null, and `nearSide` is true, only
     * for copies made by `drawNearShipsOfLayer`.
     */
    private record Projection(
        ClientSubLevel ship,
        Pose3dc pose,
        KeepPlane plane,
        IPPortalSimilarity isometry,
        @Nullable IPStraddleClientSessions.Session session,
        boolean nearSide
    ) {
        @Nullable
        public IPStraddleClientSessions.Session session() {
            return session;
        }
    }

    /**
     * The copy now being drawn, or null in the ordinary pass; set and cleared only around a draw
     * callback.
     */
    @Nullable
    private static Projection projection;
    /**
     * The projection for which `skyLight` was computed; compared by identity, so each new
     * Projection object recomputes it once.
     */
    @Nullable
    private static Projection skyLightOf;
    private static int skyLight;

    private IPStraddleRender() {}

    public static boolean isProjecting() {
        return projection != null;
    }

    public static boolean isProjecting(SubLevel ship) {
        Projection current = projection;
        return current != null && current.ship() == ship;
    }

    @Nullable
    public static Pose3dc overridePose(ClientSubLevel ship) {
        Projection current = projection;
        return current != null && current.ship() == ship ? current.pose() : null;
    }

    /**
     * Sky light for the far-side copy of a ship, or -1 when this ship is not projected or the copy
     * is a near-side one. The sample is taken once per projection and then served from the cache.
     */
    public static int farHalfSkyLight(ClientSubLevel ship) {
        Projection current = projection;
        if (current == null || current.ship() != ship || current.nearSide()) {
            return -1;
        }
        if (skyLightOf != current) {
            skyLight = skyLightAt(current);
            skyLightOf = current;
        }
        return skyLight;
    }

    /**
     * Small ships, under 9 cubic units of box volume, sample at the mapped pose position, then one
     * block above, then one below while the result stays 0. Larger ships map the box centre and
     * the four horizontal corners, taken 0.1 above mid-height, through the isometry and take the
     * brightest, so a corner poking into open sky lights the ship.
     */
    private static int skyLightAt(Projection p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return -1;
        }
        BoundingBox3dc box = p.ship().boundingBox();
        if (box.volume() < 9.0) {
            Vec3 at = new Vec3(p.pose().position().x(), p.pose().position().y(), p.pose().position().z());
            int sky = level.getBrightness(LightLayer.SKY, BlockPos.containing(at));
            if (sky == 0) {
                sky = level.getBrightness(LightLayer.SKY, BlockPos.containing(at.add(0.0, 1.0, 0.0)));
            }
            if (sky == 0) {
                sky = level.getBrightness(LightLayer.SKY, BlockPos.containing(at.add(0.0, -1.0, 0.0)));
            }
            return sky;
        }
        // For a box from y 60 to 70 the samples sit at y 65.1, just above the middle, so they do
        // not land exactly on a block boundary.
        double y = (box.minY() + box.maxY()) * 0.5 + 0.1;
        double[][] samples = {
            {(box.minX() + box.maxX()) * 0.5, (box.minZ() + box.maxZ()) * 0.5},
            {box.minX(), box.minZ()},
            {box.maxX(), box.minZ()},
            {box.minX(), box.maxZ()},
            {box.maxX(), box.maxZ()},
        };
        int max = 0;
        for (double[] xz : samples) {
            Vec3 mapped = p.isometry().mapPoint(new Vec3(xz[0], y, xz[1]));
            max = Math.max(max, level.getBrightness(LightLayer.SKY, BlockPos.containing(mapped)));
        }
        return max;
    }

    @Nullable
    public static IPPortalSimilarity projectionIsometry(ClientSubLevel ship) {
        Projection current = projection;
        return current != null && current.ship() == ship ? current.isometry() : null;
    }

    /**
     * Same seam rule as `KeepPlane.reach` with `across` at 1 or more.
     */
    public static double seamReach() {
        return PortalRendering.isRendering() ? SEAM : -SEAM;
    }

    @Nullable
    public static IPStraddleClientSessions.Session projectionSession(ClientSubLevel ship) {
        Projection current = projection;
        return current != null && current.ship() == ship ? current.session() : null;
    }

    /**
     * Undoes the projection mapping to get the ship's real pose while its mapped copy is being
     * drawn; otherwise it is just the render pose.
     */
    public static Pose3dc realRenderPose(ClientSubLevel ship) {
        Projection current = projection;
        return current != null && current.ship() == ship
            ? current.isometry().unmapPose(current.pose())
            : ship.renderPose();
    }

    /**
     * While projecting, only the projected ship gets a plane, so other ships draw unclipped inside
     * that callback. Otherwise it builds a plane from the first render session, facing against the
     * session normal and scaled by 1 / map scale. It also builds one from the first arrived
     * session at the destination side, scaled by map scale. When both exist, it keeps the one
     * where the ship's render position has the smaller kept-side distance.
     */
    @Nullable
    public static KeepPlane planeFor(ClientSubLevel ship) {
        Projection current = projection;
        if (current != null) {
            return current.ship() == ship ? current.plane() : null;
        }
        List<IPStraddleClientSessions.Session> sessions = IPStraddleClientSessions.renderSessionsOf(ship);
        List<IPStraddleClientSessions.Session> arrived = IPStraddleClientSessions.arrivedThrough(ship);
        if (sessions.isEmpty() && arrived.isEmpty()) {
            return null;
        }
        KeepPlane plane = sessions.isEmpty() ? null : new KeepPlane(
            sessions.get(0).origin(),
            sessions.get(0).normal().scale(-1.0),
            1.0 / sessions.get(0).map().scale()
        );
        if (!arrived.isEmpty()) {
            IPStraddleClientSessions.Session from = arrived.get(0);
            KeepPlane exit = new KeepPlane(from.destOrigin(), from.destNormal(), from.map().scale());
            Vector3dc centre = ship.renderPose().position();
            // With the centre 3 units inside the entry plane and -1 inside the exit plane, -1 < 3
            // picks the exit plane.
            if (plane == null || keptDistance(exit, centre) < keptDistance(plane, centre)) {
                plane = exit;
            }
        }
        return plane;
    }

    /**
     * Same signed distance as `KeepPlane.distance`, but it takes a JOML vector so the pose
     * position needs no Vec3 copy.
     */
    private static double keptDistance(KeepPlane plane, Vector3dc point) {
        return plane.normal().x * (point.x() - plane.point().x)
            + plane.normal().y * (point.y() - plane.point().y)
            + plane.normal().z * (point.z() - plane.point().z);
    }

    /**
     * Sets up the clip uniform and clip plane 1 for one ship draw, and returns whether it did.
     * When it returns true, the caller must end with `endShipDraw` to disable the plane and reset
     * the uniform. A false return means the shader has no such uniform or the ship has no plane,
     * and nothing was changed.
     */
    public static boolean beginShipDraw(ClientSubLevel ship, ShaderInstance shader, double camX, double camY, double camZ) {
        KeepPlane plane = planeFor(ship);
        if (plane == null) {
            return false;
        }
        Uniform uniform = shader.getUniform(CLIP_UNIFORM);
        if (uniform == null) {
            return false;
        }
        // When the kept side matches what the portal pass clips away, the equation (0,0,0,-1)
        // evaluates to -1 at every vertex, so the whole ship is cut. Near-side projections are
        // excluded from this because their plane is the near portal plane.
        if (!isProjectingNearSide() && facesPortalClipAway(plane)) {
            uniform.set(0.0F, 0.0F, 0.0F, -1.0F);
            uniform.upload();
            GL11.glEnable(GL11.GL_CLIP_PLANE1);
            return true;
        }
        Vector3d n = IPShipScale.clipNormal(ship.renderPose(), plane.normal().x, plane.normal().y, plane.normal().z);
        Vec3 rel = plane.point().subtract(camX, camY, camZ);
        // The equation is applied to camera-relative positions: with the normal straight up, the
        // plane at y 64 and the camera at y 60, w = -4 + reach, so a vertex 4 above the camera
        // evaluates to just `reach`.
        double w = -plane.normal().dot(rel) + plane.reach();
        uniform.set((float) n.x, (float) n.y, (float) n.z, (float) w);
        uniform.upload();
        GL11.glEnable(GL11.GL_CLIP_PLANE1);
        return true;
    }

    @Nullable
    public static float[] flywheelPlane(ClientLevel level, Vec3i embeddingOrigin, Vec3i renderOrigin) {
        if (IPStraddleClientSessions.isEmpty()) {
            return null;
        }
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        LevelPlot plot = container.getPlot(new ChunkPos(new BlockPos(embeddingOrigin)));
        if (plot == null || !(plot.getSubLevel() instanceof ClientSubLevel ship)) {
            return null;
        }
        KeepPlane plane = planeFor(ship);
        if (plane == null) {
            return null;
        }
        if (facesPortalClipAway(plane)) {
            return new float[]{0.0F, 0.0F, 0.0F, -1.0F};
        }
        Vec3 n = plane.normal();
        Vec3 rel = plane.point().subtract(renderOrigin.getX(), renderOrigin.getY(), renderOrigin.getZ());
        double w = -n.dot(rel) + plane.reach();
        return new float[]{(float) n.x, (float) n.y, (float) n.z, (float) w};
    }

    /**
     * Equation for the source-side copy of a session, using the session normal without flipping.
     * The seam comes from the destination plane at scale k and is divided by k to bring it back to
     * source units: with k = 2 outside a portal pass, -0.01 becomes -0.005.
     */
    public static float[] flywheelFarHalfPlane(IPStraddleClientSessions.Session session, Vec3i renderOrigin) {
        if (facesPortalClipAway(new KeepPlane(session.destOrigin(), session.destNormal()))) {
            return new float[]{0.0F, 0.0F, 0.0F, -1.0F};
        }
        Vec3 n = session.normal();
        Vec3 rel = session.origin().subtract(renderOrigin.getX(), renderOrigin.getY(), renderOrigin.getZ());
        double k = session.map().scale();
        double w = -n.dot(rel) + new KeepPlane(session.destOrigin(), session.destNormal(), k).reach() / k;
        return new float[]{(float) n.x, (float) n.y, (float) n.z, (float) w};
    }

    @Nullable
    public static ClientSubLevel shipOf(IPStraddleClientSessions.Session session) {
        return findShip(session);
    }

    /**
     * True only in a portal pass when the plane faces almost exactly opposite the active portal
     * clip plane (cosine below -0.999) and lies within 0.05 of it. In that case everything this
     * plane keeps is what the portal clips away, so nothing of the ship would show.
     */
    static boolean facesPortalClipAway(KeepPlane plane) {
        if (!PortalRendering.isRendering()) {
            return false;
        }
        Plane clip = PortalRendering.getActiveClippingPlane();
        return clip != null
            && clip.normal().dot(plane.normal()) < -0.999
            && Math.abs(clip.normal().dot(plane.point().subtract(clip.pos()))) < 0.05;
    }

    /**
     * Disables the GL plane before resetting the uniform. The reset equation (0,0,0,1) evaluates
     * to +1 everywhere, so a shader reused without the plane keeps every vertex.
     */
    public static void endShipDraw(ShaderInstance shader) {
        GL11.glDisable(GL11.GL_CLIP_PLANE1);
        Uniform uniform = shader.getUniform(CLIP_UNIFORM);
        if (uniform != null) {
            uniform.set(0.0F, 0.0F, 0.0F, 1.0F);
            uniform.upload();
        }
    }

    /**
     * The block centre is moved into world space by the render pose before the side test; ships
     * with no plane keep everything.
     */
    public static boolean keepsBlockEntity(ClientSubLevel ship, BlockPos pos) {
        KeepPlane plane = planeFor(ship);
        return plane == null || plane.keeps(ship.renderPose().transformPosition(Vec3.atCenterOf(pos)));
    }

    /**
     * WHOLE draws unmodified, SKIP draws nothing, and CLIP draws through a plane clipper.
     */
    public enum BlockEntityCut {
        WHOLE, SKIP, CLIP
    }

    /**
     * The entity box is shifted to its interpolated position for this frame and inflated by
     * ENTITY_CLIP_MARGIN. Its corners go through the ship's render pose, so the box is treated in
     * ship coordinates. The result is WHOLE when every corner is kept, SKIP when every corner is
     * cut, and CLIP when they straddle.
     */
    public static BlockEntityCut shipEntityCut(Entity entity, float partialTick) {
        if (IPStraddleClientSessions.isEmpty()) {
            return BlockEntityCut.WHOLE;
        }
        if (Sable.HELPER.getContaining(entity) instanceof ClientSubLevel ship) {
            KeepPlane plane = planeFor(ship);
            if (plane == null) {
                return BlockEntityCut.WHOLE;
            }
            if (facesPortalClipAway(plane)) {
                return BlockEntityCut.SKIP;
            }
            AABB box = entity.getBoundingBox()
                .move(entity.getPosition(partialTick).subtract(entity.position()))
                .inflate(ENTITY_CLIP_MARGIN);
            double[] range = IPStraddleRender.distanceRange(ship.renderPose(), box, plane.point(), plane.normal());
            return range[0] >= 0.0
                ? BlockEntityCut.WHOLE
                : range[1] < 0.0 ? BlockEntityCut.SKIP : BlockEntityCut.CLIP;
        }
        return BlockEntityCut.WHOLE;
    }

    /**
     * Wraps the buffer source with a clipper in the pose stack's space, or returns null when the
     * entity is in no ship or its ship has no plane.
     */
    @Nullable
    public static IPPlaneClippingBufferSource entityClippingSource(
        Entity entity, double cameraX, double cameraY, double cameraZ,
        PoseStack poseStack, MultiBufferSource source
    ) {
        if (Sable.HELPER.getContaining(entity) instanceof ClientSubLevel ship) {
            KeepPlane plane = planeFor(ship);
            if (plane == null) {
                return null;
            }
            // Moving the anchor by -normal × reach lets the clipper test the plain `n · (p -
            // anchor) >= 0`, which equals the shader's `n · (p - point) + reach >= 0` for a unit
            // normal.
            Vec3 point = plane.point()
                .subtract(plane.normal().scale(plane.reach()))
                .subtract(cameraX, cameraY, cameraZ);
            Matrix4f matrix = poseStack.last().pose();
            Vector3f anchor = matrix.transformPosition(
                new Vector3f((float) point.x, (float) point.y, (float) point.z));
            Vector3f normal = matrix.transformDirection(new Vector3f(
                (float) plane.normal().x, (float) plane.normal().y, (float) plane.normal().z)).normalize();
            return new IPPlaneClippingBufferSource(source, normal, anchor);
        }
        return null;
    }

    public static boolean rejectsInPortalPass(ClientSubLevel ship) {
        KeepPlane plane = planeFor(ship);
        return plane != null && !isProjectingNearSide() && facesPortalClipAway(plane);
    }

    private static boolean isProjectingNearSide() {
        Projection current = projection;
        return current != null && current.nearSide();
    }

    /**
     * Large renderers are classified by all eight transformed corners of their render box. Others
     * are judged by the block centre against a band of ±2 × ship scale. At scale 1, a centre
     * distance of 3 gives WHOLE, -1 gives CLIP and -2.5 gives SKIP.
     */
    public static BlockEntityCut blockEntityCut(BlockEntity blockEntity) {
        if (blockEntity.getLevel() == null) {
            return BlockEntityCut.WHOLE;
        }
        ClientSubLevel ship = cutShipAt(blockEntity.getLevel(), blockEntity.getBlockPos());
        KeepPlane plane = ship == null ? null : planeFor(ship);
        if (plane == null) {
            return BlockEntityCut.WHOLE;
        }
        if (!isProjectingNearSide() && facesPortalClipAway(plane)) {
            return BlockEntityCut.SKIP;
        }
        AABB box = largeRenderBox(blockEntity);
        if (box != null) {
            double[] range = IPStraddleRender.distanceRange(ship.renderPose(), box, plane.point(), plane.normal());
            return range[0] >= 0.0
                ? BlockEntityCut.WHOLE
                : range[1] < 0.0 ? BlockEntityCut.SKIP : BlockEntityCut.CLIP;
        }
        double centre = plane.distance(ship.renderPose().transformPosition(Vec3.atCenterOf(blockEntity.getBlockPos())));
        double reach = BLOCK_ENTITY_CLIP_REACH * IPShipScale.of(ship.renderPose());
        return centre > reach
            ? BlockEntityCut.WHOLE
            : centre < -reach ? BlockEntityCut.SKIP : BlockEntityCut.CLIP;
    }

    /**
     * Same classification as `blockEntityCut`, but against the active portal clip plane with no
     * seam; outside a portal pass, or for non-client ships, it is always WHOLE.
     */
    public static BlockEntityCut portalPassCut(SubLevel ship, BlockEntity blockEntity) {
        if (!PortalRendering.isRendering() || !(ship instanceof ClientSubLevel clientShip)) {
            return BlockEntityCut.WHOLE;
        }
        Plane clip = PortalRendering.getActiveClippingPlane();
        if (clip == null) {
            return BlockEntityCut.WHOLE;
        }
        AABB box = largeRenderBox(blockEntity);
        if (box != null) {
            double[] range = IPStraddleRender.distanceRange(clientShip.renderPose(), box, clip.pos(), clip.normal());
            return range[0] >= 0.0
                ? BlockEntityCut.WHOLE
                : range[1] < 0.0 ? BlockEntityCut.SKIP : BlockEntityCut.CLIP;
        }
        Vec3 centre = clientShip.renderPose().transformPosition(Vec3.atCenterOf(blockEntity.getBlockPos()));
        double distance = clip.normal().dot(centre.subtract(clip.pos()));
        double reach = BLOCK_ENTITY_CLIP_REACH * IPShipScale.of(clientShip.renderPose());
        return distance > reach
            ? BlockEntityCut.WHOLE
            : distance < -reach ? BlockEntityCut.SKIP : BlockEntityCut.CLIP;
    }

    /// Render boxes larger than this on any axis are not used for the
    /// distance-range test.
    private static final double MAX_RENDER_BOX = 512.0;

    /// The renderer's bounding box when it reaches past the block margin,
    /// otherwise null (the centre test is used instead).
    @Nullable
    private static AABB largeRenderBox(BlockEntity blockEntity) {
        // A block entity with no renderer gets null and falls back to the centre test.
        BlockEntityRenderer<BlockEntity> renderer =
            Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(blockEntity);
        if (renderer == null) {
            return null;
        }
        AABB box = renderer.getRenderBoundingBox(blockEntity);
        if (box == null
            || box.getXsize() > MAX_RENDER_BOX
            || box.getYsize() > MAX_RENDER_BOX
            || box.getZsize() > MAX_RENDER_BOX
        ) {
            return null;
        }
        // Still within the block margin: the centre test is enough.
        BlockPos pos = blockEntity.getBlockPos();
        double reach = BLOCK_ENTITY_CLIP_REACH;
        // At block (10,64,10) with reach 2, a box from x 8 to 13 still counts as small; x 7.5 or
        // 13.5 would make it large.
        boolean small = box.minX >= pos.getX() - reach
            && box.minY >= pos.getY() - reach
            && box.minZ >= pos.getZ() - reach
            && box.maxX <= pos.getX() + 1 + reach
            && box.maxY <= pos.getY() + 1 + reach
            && box.maxZ <= pos.getZ() + 1 + reach;
        return small ? null : box;
    }

    /// Signed distances of the box's eight corners from the plane (positive =
    /// kept side).
    private static double[] distanceRange(Pose3dc pose, AABB box, Vec3 point, Vec3 normal) {
        // Bit 0 of i picks the x bound, bit 1 the y bound and bit 2 the z bound, so the loop
        // visits all eight corners once each. Each corner goes through the pose before its
        // distance is taken, and the result is {min, max}.
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 8; i++) {
            Vec3 corner = pose.transformPosition(new Vec3(
                (i & 1) == 0 ? box.minX : box.maxX,
                (i & 2) == 0 ? box.minY : box.maxY,
                (i & 4) == 0 ? box.minZ : box.maxZ
            ));
            double distance = normal.dot(corner.subtract(point));
            min = Math.min(min, distance);
            max = Math.max(max, distance);
        }
        return new double[]{min, max};
    }

    public static MultiBufferSource clippingSource(
        BlockEntity blockEntity, PoseStack poseStack, MultiBufferSource source
    ) {
        return clippingSource(blockEntity, poseStack, source, true, false);
    }

    /// `atCut` gates the cut-plane clip; `atPortal` gates the portal clip
    /// of the containing ship.
    public static MultiBufferSource clippingSource(
        BlockEntity blockEntity, PoseStack poseStack, MultiBufferSource source, boolean atCut, boolean atPortal
    ) {
        // The cut clipper wraps the source first and the portal clipper wraps that, so vertices
        // reach the portal test before the cut test.
        if (blockEntity.getLevel() == null) {
            return source;
        }
        BlockPos pos = blockEntity.getBlockPos();
        MultiBufferSource result = source;
        if (atCut) {
            ClientSubLevel ship = IPStraddleRender.cutShipAt(blockEntity.getLevel(), pos);
            KeepPlane plane = ship == null ? null : IPStraddleRender.planeFor(ship);
            if (plane != null) {
                var drawing = IPStraddleRender.drawingPlane(
                    ship, pos, poseStack, plane.point().subtract(plane.normal().scale(plane.reach())), plane.normal()
                );
                result = new IPPlaneClippingBufferSource(result, drawing[0], drawing[1]);
            }
        }
        if (atPortal && Sable.HELPER.getContaining(blockEntity) instanceof ClientSubLevel containing) {
            result = clippingAtPortal(containing, pos, poseStack, result);
        }
        return result;
    }

    /// Same stack as [#clippingSource], but against an explicitly supplied
    /// cut plane rather than one read from the projection state.
    static MultiBufferSource clippingSourceAt(
        ClientSubLevel ship, BlockPos pos, PoseStack poseStack, MultiBufferSource source, KeepPlane plane
    ) {
        // Unlike `clippingSource`, the portal clipper is always added here whenever a portal pass
        // has an active plane.
        var drawing = IPStraddleRender.drawingPlane(
            ship, pos, poseStack, plane.point().subtract(plane.normal().scale(plane.reach())), plane.normal()
        );
        return clippingAtPortal(
            ship, pos, poseStack,
            new IPPlaneClippingBufferSource(source, drawing[0], drawing[1])
        );
    }

    private static MultiBufferSource clippingAtPortal(
        ClientSubLevel ship, BlockPos pos, PoseStack poseStack, MultiBufferSource source
    ) {
        // The portal plane is used exactly, without a seam shift.
        Plane clip = PortalRendering.isRendering() ? PortalRendering.getActiveClippingPlane() : null;
        if (clip == null) {
            return source;
        }
        var drawing = IPStraddleRender.drawingPlane(ship, pos, poseStack, clip.pos(), clip.normal());
        return new IPPlaneClippingBufferSource(source, drawing[0], drawing[1]);
    }

    /// The active clip planes as drawing-space (normal, anchor) pairs: the
    /// cut plane first, then the portal plane.
    public static List<Vector3f[]> immediateClipPlanes(BlockEntity blockEntity, PoseStack poseStack) {
        // Each entry is {normal, anchor} from `drawingPlane`; the list is empty when nothing
        // clips.
        List<Vector3f[]> planes = new ArrayList<>(2);
        if (blockEntity.getLevel() == null) {
            return planes;
        }
        BlockPos pos = blockEntity.getBlockPos();
        ClientSubLevel ship = IPStraddleRender.cutShipAt(blockEntity.getLevel(), pos);
        KeepPlane plane = ship == null ? null : IPStraddleRender.planeFor(ship);
        if (plane != null) {
            planes.add(IPStraddleRender.drawingPlane(
                ship, pos, poseStack, plane.point().subtract(plane.normal().scale(plane.reach())), plane.normal()
            ));
        }
        if (PortalRendering.isRendering()) {
            Plane clip = PortalRendering.getActiveClippingPlane();
            if (clip != null && Sable.HELPER.getContaining(blockEntity) instanceof ClientSubLevel containing) {
                planes.add(IPStraddleRender.drawingPlane(containing, pos, poseStack, clip.pos(), clip.normal()));
            }
        }
        return planes;
    }

    /**
     * Moves a world plane into the block's drawing space. The point is inverse-transformed by the
     * ship pose, then made relative to the block origin that the pose stack is assumed to start
     * at. The normal is turned by the inverse rotation only, and it is renormalized after the
     * matrix because the matrix may scale it.
     */
    private static Vector3f[] drawingPlane(ClientSubLevel ship, BlockPos pos, PoseStack poseStack, Vec3 point, Vec3 normal) {
        Pose3dc pose = ship.renderPose();
        Vector3d local = pose.transformPositionInverse(new Vector3d(point.x, point.y, point.z))
            .sub(pos.getX(), pos.getY(), pos.getZ());
        Vector3d localNormal = new Quaterniond(pose.orientation()).conjugate()
            .transform(new Vector3d(normal.x, normal.y, normal.z));
        Matrix4f matrix = poseStack.last().pose();
        Vector3f anchor = matrix.transformPosition(new Vector3f((float) local.x, (float) local.y, (float) local.z));
        Vector3f drawingNormal = matrix.transformDirection(new Vector3f(
            (float) localNormal.x, (float) localNormal.y, (float) localNormal.z)).normalize();
        return new Vector3f[]{drawingNormal, anchor};
    }

    /// Draws one block through per-vertex clippers in drawing space: the cut
    /// plane and, during a portal pass, the portal clipping plane.
    public static void drawSingleBlock(
        ClientSubLevel ship, VertexConsumer consumer, Matrix4f modelView, Vec3 camera,
        Consumer<VertexConsumer> draw
    ) {
        // If the plane faces the portal clip away outside a near-side projection, the draw
        // callback is never run, so nothing of the block is emitted.
        KeepPlane plane = planeFor(ship);
        if (plane != null && !isProjectingNearSide() && facesPortalClipAway(plane)) {
            return;
        }
        Plane portal = PortalRendering.isRendering() ? PortalRendering.getActiveClippingPlane() : null;
        IPPlaneClippingVertexConsumer atCut = null;
        IPPlaneClippingVertexConsumer atPortal = null;
        VertexConsumer target = consumer;
        if (plane != null) {
            // The cut clipper sits next to the real consumer.
            target = atCut = clippingInDrawingSpace(
                target,
                plane.point().subtract(plane.normal().scale(plane.reach())),
                plane.normal(), modelView, camera
            );
        }
        if (portal != null) {
            // The portal clipper wraps the cut clipper, and its plane is pushed back by SEAM so it
            // keeps a sliver past the portal.
            target = atPortal = clippingInDrawingSpace(
                target, portal.pos().subtract(portal.normal().scale(SEAM)), portal.normal(), modelView, camera
            );
        }
        draw.accept(target);
        // The portal clipper feeds the cut clipper, so it is flushed first.
        if (atPortal != null) {
            atPortal.flush();
        }
        if (atCut != null) {
            atCut.flush();
        }
    }

    private static IPPlaneClippingVertexConsumer clippingInDrawingSpace(
        VertexConsumer consumer, Vec3 point, Vec3 normal, Matrix4f modelView, Vec3 camera
    ) {
        // Positions are made camera-relative before the model-view matrix, matching the
        // camera-relative vertices the draw emits.
        Vec3 rel = point.subtract(camera);
        return new IPPlaneClippingVertexConsumer(
            consumer,
            modelView.transformDirection(new Vector3f((float) normal.x, (float) normal.y, (float) normal.z)).normalize(),
            modelView.transformPosition(new Vector3f((float) rel.x, (float) rel.y, (float) rel.z))
        );
    }

    /// Whether a block entity's centre lies on the kept side of the cut plane
    /// and, during a portal pass, of the portal clipping plane.
    public static boolean keepsByCentre(BlockEntity blockEntity) {
        // It fails on the cut plane whenever the centre is on the dropped side or the whole ship
        // is rejected in this portal pass. After that, the portal plane is checked only for a
        // block entity that sits inside a ship.
        if (blockEntity.getLevel() == null) {
            return true;
        }
        ClientSubLevel ship = IPStraddleRender.cutShipAt(blockEntity.getLevel(), blockEntity.getBlockPos());
        if (ship != null
            && (!IPStraddleRender.keepsBlockEntity(ship, blockEntity.getBlockPos())
            || IPStraddleRender.rejectsInPortalPass(ship))
        ) {
            return false;
        }
        if (PortalRendering.isRendering()) {
            SubLevel containing = Sable.HELPER.getContaining(blockEntity);
            return containing == null || IPStraddleRender.keepsInPortalPass(containing, blockEntity.getBlockPos());
        }
        return true;
    }

    /// Whether the block centre of a containing ship lies on the kept side of
    /// the active portal clipping plane.
    public static boolean keepsInPortalPass(SubLevel ship, BlockPos pos) {
        if (!PortalRendering.isRendering() || !(ship instanceof ClientSubLevel clientShip)) {
            return true;
        }
        Plane clip = PortalRendering.getActiveClippingPlane();
        if (clip == null) {
            return true;
        }
        Vec3 center = clientShip.renderPose().transformPosition(Vec3.atCenterOf(pos));
        // Points exactly on the portal plane are kept.
        return clip.normal().dot(center.subtract(clip.pos())) >= 0.0;
    }

    /**
     * While projecting, this returns the projected ship for any position, so every block entity in
     * that callback is cut by its plane. Otherwise it returns the first render session ship in
     * this dimension whose plot bounds contain `pos`, or null.
     */
    @Nullable
    public static ClientSubLevel cutShipAt(Level level, BlockPos pos) {
        Projection current = projection;
        if (current != null) {
            return current.ship();
        }
        if (IPStraddleClientSessions.isEmpty()) {
            return null;
        }
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        for (IPStraddleClientSessions.Session session : IPStraddleClientSessions.renderSessions()) {
            if (!session.shipDim().equals(level.dimension())) {
                continue;
            }
            if (!(container.getSubLevel(session.ship()) instanceof ClientSubLevel ship)) {
                continue;
            }
            BoundingBox3ic box = ship.getPlot().getBoundingBox();
            if (box.contains(pos.getX(), pos.getY(), pos.getZ())) {
                return ship;
            }
        }
        return null;
    }

    @FunctionalInterface
    public interface ProjectionDraw {
        void draw(ClientSubLevel ship);
    }

    /**
     * Draws each ship whose session renders into the current client dimension, once each, with
     * that session's far-side projection set. It does nothing while a projection is already
     * active, so a draw callback cannot start a nested pass.
     */
    public static void forEachProjection(ProjectionDraw draw) {
        if (projection != null || IPStraddleClientSessions.isEmpty()) {
            return;
        }
        ClientLevel rendering = Minecraft.getInstance().level;
        if (rendering == null) {
            return;
        }
        List<IPStraddleClientSessions.Session> into =
            IPStraddleClientSessions.renderSessionsInto(rendering.dimension());
        if (into.isEmpty()) {
            return;
        }
        // Collect all projections first, then draw them one at a time.
        List<Projection> projections = new ArrayList<>(into.size());
        for (IPStraddleClientSessions.Session session : into) {
            ClientSubLevel ship = findShip(session);
            if (ship == null) {
                continue;
            }
            // The session map moves the ship's real pose to the destination side, and the keep
            // plane sits on the destination portal.
            Pose3d mapped = session.map().mapPose(ship.renderPose());
            projections.add(new Projection(
                ship,
                mapped,
                new KeepPlane(session.destOrigin(), session.destNormal(), session.map().scale()),
                session.map(), session, false
            ));
        }
        for (Projection p : projections) {
            projection = p;
            try {
                draw.draw(p.ship());
            } finally {
                // Cleared after every ship, even if its draw throws, so the next ship and later
                // frames do not inherit it.
                projection = null;
            }
        }
    }

    /// The near-side twin of [#forEachProjection]: during an Iris portal pass
    /// (not the shadow map), draws the ships on the near side of each outer
    /// portal layer, mapped into the current view and scissored to the
    /// portal's screen rect.
    public static void forEachNearShip(Matrix4f projectionMatrix, Matrix4f modelView, Vec3 camera, ProjectionDraw draw) {
        // Runs only for the Iris portal renderer, never while the shadow map is drawn, only inside
        // a portal pass, and never inside another projection.
        if (projection != null
            || IPCGlobal.renderer != IrisPortalRenderer.instance
            || IrisInterface.invoker.isRenderingShadowMap()
            || !PortalRendering.isRendering()
        ) {
            return;
        }
        int[] portalRect = IPScreenRect.ofPortalView(PortalRendering.getRenderingPortal(), projectionMatrix, modelView, camera);
        if (IPScreenRect.isEmpty(portalRect)) {
            return;
        }
        // Layers are walked from the one just outside the current portal, `layer - 1`, down to 0.
        for (int j = PortalRendering.getPortalLayer() - 1; j >= 0; j--) {
            drawNearShipsOfLayer(j, projectionMatrix, modelView, camera, portalRect, draw);
        }
    }

    /**
     * Draws the ships of the origin world that reach the camera's side of the portal at layer j,
     * mapped through every portal in the chain into the current view. Chains that contain a
     * mirror, or whose first portal's origin is not a client level, are skipped.
     */
    private static void drawNearShipsOfLayer(
        int j, Matrix4f projectionMatrix, Matrix4f modelView, Vec3 camera, int @Nullable [] portalRect, ProjectionDraw draw
    ) {
        List<Portal> chain = IPPortalChain.from(j);
        Portal through = chain.get(0);
        if (IPPortalChain.hasMirror(chain) || !(through.getOriginWorld() instanceof ClientLevel origin)) {
            return;
        }
        Plane nearPlane = IPPortalChain.nearPlane(j);
        Plane outerPlane = IPPortalChain.outerPlane(j);
        // A null outer plane is allowed and means front clipping is suspended below; only NO_PLANE
        // aborts.
        if (nearPlane == null || outerPlane == IPPortalChain.NO_PLANE) {
            return;
        }
        SubLevelContainer container = SubLevelContainer.getContainer(origin);
        if (container == null) {
            return;
        }
        // Composes the similarities portal by portal in chain order, so a point from the origin
        // world maps into the current view.
        IPPortalSimilarity map = IPPortalSimilarity.IDENTITY;
        for (Portal portal : chain) {
            map = map.then(IPPortalSimilarity.of(portal));
        }
        IPPortalSimilarity toView = map;
        KeepPlane plane = new KeepPlane(nearPlane.pos(), nearPlane.normal(), toView.scale());
        // Orient the portal normal toward the camera's side of the origin portal.
        Vec3 originNormal = through.getNormal();
        if (originNormal.dot(IPPortalChain.unmapPoint(chain, camera).subtract(through.getOriginPos())) < 0.0) {
            originNormal = originNormal.scale(-1.0);
        }
        List<Projection> near = new ArrayList<>();
        List<int[]> scissors = new ArrayList<>();
        // Only ships that are still present, use vanilla chunk render data, poke past the origin
        // portal on the camera's side, and cover some of the portal's screen rect are kept. The
        // scissor rects line up with `near` by index.
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (!(subLevel instanceof ClientSubLevel ship)
                || ship.isRemoved()
                || !(ship.getRenderData() instanceof VanillaChunkedSubLevelRenderData)
            ) {
                continue;
            }
            BoundingBox3dc b = ship.boundingBox();
            AABB box = new AABB(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ());
            if (!IPStraddleRender.reachesSide(box, through.getOriginPos(), originNormal)) {
                continue;
            }
            // Skip ships whose mapped box falls outside the portal's screen rect.
            int[] scissor = IPScreenRect.intersect(portalRect,
                IPScreenRect.of(box, toView::mapPoint, projectionMatrix, modelView, camera));
            if (IPScreenRect.isEmpty(scissor)) {
                continue;
            }
            // Near-side copies have no session and mark `nearSide`, which turns off the sky light
            // override and the reject-all rule in `beginShipDraw` and `rejectsInPortalPass`.
            near.add(new Projection(ship, toView.mapPose(ship.renderPose()), plane, toView, null, true));
            scissors.add(scissor);
        }
        if (near.isEmpty()) {
            return;
        }
        // With no outer plane, front clipping is suspended for the ships and restored later from
        // the flag returned here. Otherwise the clip equation is swapped to the outer plane and
        // the previous one is put back in the `finally` block.
        boolean clipping = outerPlane == null && FrontClipping.suspendClipping();
        double[] previousClip = outerPlane != null
            ? FrontClipping.swapClipEquationBeforeModelView(FrontClipping.cameraRelativeEquation(outerPlane))
            : null;
        try {
            for (int i = 0; i < near.size(); i++) {
                int[] scissor = scissors.get(i);
                projection = near.get(i);
                if (scissor != null) {
                    // Each ship draws only inside its own rect, which is the intersection of its
                    // mapped box and the portal.
                    RenderSystem.enableScissor(scissor[0], scissor[1], scissor[2], scissor[3]);
                }
                try {
                    draw.draw(near.get(i).ship());
                } finally {
                    if (scissor != null) {
                        RenderSystem.disableScissor();
                    }
                    projection = null;
                }
            }
        } finally {
            if (outerPlane != null) {
                FrontClipping.swapClipEquationBeforeModelView(previousClip);
            } else {
                FrontClipping.resumeClipping(clipping);
            }
        }
    }

    /**
     * True as soon as any corner lies strictly on the normal's side; a box that only touches the
     * plane counts as not reaching it.
     */
    private static boolean reachesSide(AABB box, Vec3 point, Vec3 normal) {
        for (int i = 0; i < 8; i++) {
            Vec3 corner = new Vec3(
                (i & 1) == 0 ? box.minX : box.maxX,
                (i & 2) == 0 ? box.minY : box.maxY,
                (i & 4) == 0 ? box.minZ : box.maxZ
            );
            if (normal.dot(corner.subtract(point)) > 0.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets a far-side projection for one ship and session around `draw`, the same as one iteration
     * of `forEachProjection`. Unlike that method, it does not check for an existing projection and
     * always clears to null afterward.
     */
    static void withProjection(ClientSubLevel ship, IPStraddleClientSessions.Session session, Runnable draw) {
        projection = new Projection(ship, session.map().mapPose(ship.renderPose()), new KeepPlane(session.destOrigin(), session.destNormal(), session.map().scale()),
                session.map(), session, false
            );
        try {
            draw.run();
        } finally {
            projection = null;
        }
    }

    /**
     * Null when the session's dimension is not loaded on the client, has no sub-level container,
     * or the ship is missing or removed.
     */
    @Nullable
    private static ClientSubLevel findShip(IPStraddleClientSessions.Session session) {
        ClientLevel level = ClientWorldLoader.getOptionalWorld(session.shipDim());
        if (level == null) {
            return null;
        }
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        SubLevel ship = container.getSubLevel(session.ship());
        return ship instanceof ClientSubLevel clientShip && !clientShip.isRemoved() ? clientShip : null;
    }
}
