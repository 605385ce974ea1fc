/*
 * Crosshair picks of ship blocks seen through a straddle seam or a portal. A straddling ship's far
 * half shows in the destination level through its session's map: a ray there is mapped back into
 * the ship's level and cast through the ship's blocks, and only a hit past the session's plane
 * counts. With behindPortal, the ships of the level itself are cast as well. The last pick that
 * took a far half says so (isFarHalfTarget) until the next pick starts.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.sable_integration.IPShipBlockInteraction;

public final class IPStraddlePick {
    private static boolean farHalfTarget;

    /** A ship block hit, its distance along the ray, and the session whose far half it is on (null for a plain ship). */
    public record Hit(IPShipBlockInteraction.Target target, double distance, @Nullable IPStraddleClientSessions.Session farHalf) {
    }

    private IPStraddlePick() {
    }

    public static void onPickStart() {
        farHalfTarget = false;
    }

    public static boolean isFarHalfTarget() {
        return farHalfTarget;
    }

    @Nullable
    public static Hit nearest(ClientLevel level, Vec3 from, Vec3 to, float partialTick, boolean behindPortal) {
        Hit best = null;
        for (IPStraddleClientSessions.Session session : IPStraddleClientSessions.renderSessionsInto(level.dimension())) {
            ClientLevel shipLevel = ClientWorldLoader.getOptionalWorld(session.shipDim());
            ClientSubLevelContainer container = shipLevel == null ? null : ClientSubLevelContainer.getContainer(shipLevel);
            SubLevel ship = container == null ? null : container.getSubLevel(session.ship());
            if (ship instanceof ClientSubLevel clientShip) {
                best = nearer(best, cast(shipLevel, clientShip, from, to, session));
            }
        }
        ClientSubLevelContainer own = ClientSubLevelContainer.getContainer(level);
        if (behindPortal && own != null) {
            for (SubLevel ship : own.getAllSubLevels()) {
                best = nearer(best, cast(level, (ClientSubLevel) ship, from, to, null));
            }
        }
        return best;
    }

    /** A straddled ship's far half nearer than the terrain hit of a pick through a portal; null when there is none. */
    @Nullable
    public static IPShipBlockInteraction.Target refineRemoteTarget(Level world, Vec3 from, Vec3 to, BlockHitResult terrain, float partialTick) {
        double limit = terrain.getType() == HitResult.Type.MISS ? Double.POSITIVE_INFINITY : from.distanceTo(terrain.getLocation());
        return pickFarHalf(world, from, to, limit, partialTick);
    }

    @Nullable
    public static IPShipBlockInteraction.Target pickFarHalf(Level level, Vec3 from, Vec3 to, double limit, float partialTick) {
        Hit hit = level instanceof ClientLevel client ? nearest(client, from, to, partialTick, false) : null;
        if (hit == null || hit.distance() >= limit) {
            return null;
        }
        farHalfTarget = true;
        return hit.target();
    }

    @Nullable
    private static Hit nearer(@Nullable Hit best, @Nullable Hit hit) {
        return hit != null && (best == null || hit.distance() < best.distance()) ? hit : best;
    }

    /** The ray from, to (in the level it is cast in) through the ship's blocks; a far half's ray is mapped back first. */
    @Nullable
    private static Hit cast(ClientLevel shipLevel, ClientSubLevel ship, Vec3 from, Vec3 to, @Nullable IPStraddleClientSessions.Session session) {
        Vec3 a = session == null ? from : session.map().inverse().mapPoint(from);
        Vec3 b = session == null ? to : session.map().inverse().mapPoint(to);
        Pose3dc pose = ship.renderPose();
        BlockHitResult hit = shipLevel.clip(new ClipContext(pose.transformPositionInverse(a), pose.transformPositionInverse(b),
            ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, (Entity) null));
        if (hit.getType() == HitResult.Type.MISS) {
            return null;
        }
        Vector3d world = pose.transformPosition(new Vector3d(hit.getLocation().x, hit.getLocation().y, hit.getLocation().z));
        Vec3 at = new Vec3(world.x, world.y, world.z);
        if (session != null && at.subtract(session.origin()).dot(session.normal()) <= 0) {
            return null;
        }
        Vec3 seen = session == null ? at : session.map().mapPoint(at);
        return new Hit(new IPShipBlockInteraction.Target(shipLevel.dimension(), hit), from.distanceTo(seen), session);
    }
}
