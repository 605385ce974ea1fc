/*
 * Compat for Simulated's ropes across a straddled seam. A rope holder's renderer draws the whole
 * rope from anywhere (a global block entity), so the straddle cut never cuts it and the ship's own
 * block-entity loop skips it; a ship drawn through a portal draws its global block entities here,
 * a rope holder only when its rope runs through that session's cross section. throughInterval is
 * the segment test the spring twin, IPStraddleSprings, shares. Simulated classes are touched only
 * in Impl, behind SIMULATED_LOADED.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.render.dispatcher.SubLevelRenderDispatcher;
import dev.simulated_team.simulated.content.blocks.rope.RopeHolderBlockEntity;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class IPStraddleRopes {
    
    /// Whether Simulated is loaded. [#Impl] touches Simulated only behind this check.
    private static final boolean SIMULATED_LOADED =
        ModList.get().isLoaded("simulated");
    
    private IPStraddleRopes() {
    }
    
    /// A rope holder draws its whole rope itself, so it is never cut.
    public static boolean isRopeHolder(BlockEntity be) {
        return SIMULATED_LOADED && Impl.isRopeHolder(be);
    }
    
    /// Every block entity in the ship's loaded plot chunks.
    public static void forEachBlockEntity(ClientSubLevel ship, Consumer<BlockEntity> action) {
        for (PlotChunkHolder holder : ship.getPlot().getLoadedChunks()) {
            holder.getChunk().getBlockEntities().values().forEach(action);
        }
    }
    
    /// The parameter interval {from, to} of the segment A-B that lies past the session's portal
    /// plane (the side its normal faces), when the segment crosses the plane inside the portal
    /// rectangle; null when it stays on one side, only touches the plane or passes beside the
    /// portal.
    public static double @Nullable [] throughInterval(
        IPStraddleClientSessions.Session s, Vector3dc worldA, Vector3dc worldB
    ) {
        Vec3 a = new Vec3(worldA.x(), worldA.y(), worldA.z());
        Vec3 b = new Vec3(worldB.x(), worldB.y(), worldB.z());
        double da = s.normal().dot(a.subtract(s.origin()));
        double db = s.normal().dot(b.subtract(s.origin()));
        if (da * db >= 0.0) {
            return null;
        }
        double t = da / (da - db);
        Vec3 at = a.add(b.subtract(a).scale(t)).subtract(s.origin());
        if (Math.abs(at.dot(s.axisW())) > s.halfW() || Math.abs(at.dot(s.axisH())) > s.halfH()) {
            return null;
        }
        return da > 0.0 ? new double[]{0.0, t} : new double[]{t, 1.0};
    }
    
    /// Draws the ship's block entities that pass the filter at the ship's render pose, which is
    /// the mapped one while a projection of the ship is set.
    public static void drawProjected(
        ClientSubLevel ship, SubLevelRenderDispatcher.BlockEntityRenderer r, double camX, double camY,
        double camZ, float partialTick, Predicate<BlockEntity> filter
    ) {
        Pose3dc pose = ship.renderPose(partialTick);
        forEachBlockEntity(ship, be -> {
            if (filter.test(be)) {
                r.render(be, poseAt(pose, be.getBlockPos(), camX, camY, camZ), partialTick, camX, camY, camZ);
            }
        });
    }
    
    /// The global block entities of a ship being projected, which its own loop skips; a rope
    /// holder among them only when its rope crosses the projection session's cross section. Not
    /// during a near-side copy, which has no session.
    public static void drawProjectedGlobalBlockEntities(
        ClientSubLevel ship, SubLevelRenderDispatcher.BlockEntityRenderer r, double camX, double camY,
        double camZ, float partialTick
    ) {
        IPStraddleClientSessions.Session session = IPStraddleRender.projectionSession(ship);
        if (session == null) {
            return;
        }
        drawProjected(ship, r, camX, camY, camZ, partialTick, be -> {
            BlockEntityRenderer<BlockEntity> renderer =
                Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(be);
            return renderer != null && renderer.shouldRenderOffScreen(be)
                && (!isRopeHolder(be) || Impl.ropeCrosses(be, ship, session));
        });
    }
    
    /// The block's own frame at the pose, relative to the camera, as Sable draws a ship's block
    /// entities.
    private static PoseStack poseAt(Pose3dc pose, BlockPos pos, double camX, double camY, double camZ) {
        PoseStack poseStack = new PoseStack();
        poseStack.translate(pose.position().x() - camX, pose.position().y() - camY, pose.position().z() - camZ);
        poseStack.mulPose(new Quaternionf(pose.orientation()));
        poseStack.scale((float) pose.scale().x(), (float) pose.scale().y(), (float) pose.scale().z());
        poseStack.translate(
            pos.getX() - pose.rotationPoint().x(),
            pos.getY() - pose.rotationPoint().y(),
            pos.getZ() - pose.rotationPoint().z()
        );
        return poseStack;
    }
    
    /// Touches Simulated classes; reached only when Simulated is loaded.
    private static final class Impl {
        
        static boolean isRopeHolder(BlockEntity be) {
            return be instanceof RopeHolderBlockEntity;
        }
        
        /// Whether the rope runs from the holder, on its ship's real pose, to its other end (on
        /// the ship holding it, or in the world) through the session's cross section.
        static boolean ropeCrosses(BlockEntity be, ClientSubLevel ship, IPStraddleClientSessions.Session session) {
            BlockPos end = be instanceof RopeHolderBlockEntity holder ? holder.getRopeEnd() : null;
            if (end == null) {
                return false;
            }
            Vector3d worldA = IPStraddleRender.realRenderPose(ship)
                .transformPosition(new Vector3d(be.getBlockPos().getX() + 0.5, be.getBlockPos().getY() + 0.5, be.getBlockPos().getZ() + 0.5));
            Vector3d worldB = new Vector3d(end.getX() + 0.5, end.getY() + 0.5, end.getZ() + 0.5);
            if (Sable.HELPER.getContaining(be.getLevel(), end) instanceof ClientSubLevel other) {
                IPStraddleRender.realRenderPose(other).transformPosition(worldB);
            }
            return throughInterval(session, worldA, worldB) != null;
        }
    }
}
