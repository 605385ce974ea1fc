/*
 * Lets Create treat the IP portal placeholder block as a portal track and answers where a train
 * going through it comes out. findExit wraps exitSpot, which first tries ship-mounted portals
 * through the portal face helpers. Otherwise it finds the portal entity at the block, maps the
 * block into the destination level, locates the placeholder there and walks forward past the
 * portal blocks to the first other cell. Each refusal is logged with its reason and gives null,
 * and findExit turns any exception into a logged null as well.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.api.contraption.train.PortalTrackProvider;

import java.util.List;

import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.IPPortalLookup;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFaces;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFrame;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalShipFrames;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortals;
import velretix.imm_ptl.core.portal.Mirror;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

/**
 * registers the IP portal placeholder block as a Create portal track,
 * finding where a track entering a portal comes out on the other side
 */
public final class IPCreatePortalTrackProvider implements PortalTrackProvider {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String TAG = "[IPCreatePortalTracks] ";
    /**
     * the most placeholder blocks the exit walk crosses on the far side before giving up.
     */
    private static final int MAX_RUN = 8;

    private IPCreatePortalTrackProvider() {
    }

    public static void register() {
        // failures, any Throwable included, are only logged and never rethrown.
        try {
            PortalTrackProvider.REGISTRY.register(PortalPlaceholderBlock.instance, new IPCreatePortalTrackProvider());
            // portal scale changes are routed to IPCreatePortalTracks as well.
            Portal.SCALE_UNIT_CHANGED = IPCreatePortalTracks::onPortalScaleChanged;
            LOGGER.debug(TAG + "registered IP portal as Create portal-track");
        } catch (Throwable t) {
            LOGGER.error(TAG + "registration failed:", t);
        }
    }

    @Override
    public PortalTrackProvider.Exit findExit(ServerLevel level, BlockFace inboundTrack) {
        try {
            ExitSpot spot = exitSpot(level, inboundTrack);
            return spot == null
                ? null
                : new PortalTrackProvider.Exit(spot.level(), new BlockFace(spot.pos(), spot.towardPortal()));
        } catch (Throwable t) {
            LOGGER.error(TAG + "findExit threw:", t);
            return null;
        }
    }

    // where a track at a portal block comes out, and the direction back toward the portal
    public record ExitSpot(ServerLevel level, BlockPos pos, Direction towardPortal) {
    }

    // the exit for a track entering a portal block at the inbound face, or null when there is none
    @Nullable
    public static ExitSpot exitSpot(ServerLevel level, BlockFace inboundTrack) {
        // ship-mounted portals are tried first
        ExitSpot throughShipPortal = shipPortalExitSpot(level, inboundTrack);
        // a ship-mounted exit wins; the block-based search below runs only without one.
        if (throughShipPortal != null) {
            return throughShipPortal;
        }
        // the portal block is the cell the inbound track face connects to.
        BlockPos portalPos = inboundTrack.getConnectedPos();
        Direction inboundFace = inboundTrack.getFace();
        Portal portal = findPortalAt(level, portalPos);
        if (portal == null) {
            logNoExit(level, portalPos, "no teleportable IP portal entity there");
            return null;
        }
        MinecraftServer server = level.getServer();
        ServerLevel destLevel = server.getLevel(portal.getDestDim());
        if (destLevel == null) {
            logNoExit(level, portalPos,
                "destination level " + portal.getDestDim().location() + " is not loaded");
            return null;
        }
        // the portal block's position on the other side
        BlockPos destPos = BlockPos.containing(portal.transformPoint(Vec3.atCenterOf(portalPos)));
        // requesting the chunk (block x and z shifted by 4) makes sure it is loaded before the
        // placeholder search reads states there.
        destLevel.getChunk(destPos.getX() >> 4, destPos.getZ() >> 4);
        // the transformed point may land beside the placeholder, so a nearby one is searched for.
        BlockPos destPortalBlock = findPlaceholderNear(destLevel, destPos);
        if (destPortalBlock == null) {
            logNoExit(level, portalPos,
                "no portal block near " + destPos + " in " + destLevel.dimension().location());
            return null;
        }
        // the direction the track leaves the far side in
        Vec3 out = portal.transformLocalVec(Vec3.atLowerCornerOf(inboundFace.getNormal()));
        // example: a track entering eastward through a portal without rotation leaves eastward; a
        // portal turned a quarter turn about the vertical sends it north or south.
        Direction forward = Direction.getNearest(out.x, out.y, out.z);
        // a track leaving up or down can't continue horizontally, so it is refused.
        if (forward.getAxis().isVertical()) {
            logNoExit(level, portalPos, "the portal turns a track entering it upright");
            return null;
        }
        BlockPos pos = destPortalBlock;
        // walks forward through consecutive placeholder blocks; the first other cell is the exit,
        // e.g. a portal two blocks deep along forward exits at the third cell.
        for (int i = 0; i < MAX_RUN; i++) {
            pos = pos.relative(forward);
            if (destLevel.getBlockState(pos).getBlock() != PortalPlaceholderBlock.instance) {
                // arriving back at the inbound track in the same level would loop, so it counts as
                // no exit.
                if (destLevel == level && pos.equals(inboundTrack.getPos())) {
                    logNoExit(level, portalPos, "the portal leads back to the same track");
                    return null;
                }
                return new ExitSpot(destLevel, pos, forward.getOpposite());
            }
        }
        logNoExit(level, portalPos,
            "the portal at " + destPortalBlock + " is more than " + MAX_RUN + " blocks deep");
        return null;
    }

    /**
     * the exit through a teleportable ship-mounted portal at the inbound face, if any
     */
    @Nullable
    private static ExitSpot shipPortalExitSpot(ServerLevel level, BlockFace inboundTrack) {
        // ship-portal exits are only looked for when IPPortalFaces.SABLE is set.
        if (!IPPortalFaces.SABLE) {
            return null;
        }
        IPPortalFrame frame = IPPortalShipFrames.frameAt(level, inboundTrack.getPos());
        IPPortalFaces.Face face = IPPortalFaces.face(frame, inboundTrack.getPos(), inboundTrack.getFace());
        // only teleportable, non-mirror, ship-mounted portals touching the face's search box
        // count.
        for (Portal portal : IPPortalLookup.touching(level, face.search(), p -> {
            if (!p.getTeleportable()) {
                return false;
            }
            if (p instanceof Mirror) {
                return false;
            }
            return IPShipPortals.isShipMounted(p);
        })) {
            IPPortalFaces.Opening opening = IPPortalFaces.opening(portal, frame, face);
            // portals without an opening for this face, or leading to a non-server level, are
            // skipped.
            if (opening == null || !(opening.farLevel() instanceof ServerLevel farLevel)) {
                continue;
            }
            ExitSpot spot = IPPortalFaces.far(opening, (farFrame, pos, out, gap, plane) -> {
                // a portal block on the far side is no exit
                if (farLevel.getBlockState(pos).getBlock() == PortalPlaceholderBlock.instance) {
                    return null;
                }
                return new ExitSpot(farLevel, pos, out.getOpposite());
            });
            // the first portal that yields a far spot wins.
            if (spot != null) {
                return spot;
            }
        }
        return null;
    }

    private static void logNoExit(ServerLevel level, BlockPos portalPos, String reason) {
        LOGGER.info(TAG + "no exit for the track at the portal block {} in {}: {}",
            portalPos, level.dimension().location(), reason);
    }

    // the nearest containing portal by origin, otherwise the first candidate
    @Nullable
    private static Portal findPortalAt(ServerLevel level, BlockPos pos) {
        Vec3 center = Vec3.atCenterOf(pos);
        // portals within two blocks that trains can cross, leaving out mirrors and ship-mounted
        // portals, which the ship path handles.
        List<Portal> candidates = IPPortalLookup.touching(level, new AABB(pos).inflate(2.0),
            p -> p.getTeleportable() && !(p instanceof Mirror)
                && !IPShipPortals.isShipMounted(p) && IPCreatePortalTracks.trainsCross(p, 1));
        Portal best = null;
        double bestDistSq = Double.MAX_VALUE;
        for (Portal candidate : candidates) {
            // a portal contains the block when its box grown by one holds the block centre; among
            // those the nearest origin wins.
            boolean contains = candidate.getBoundingBox().inflate(1.0).contains(center);
            double distSq = candidate.getOriginPos().distanceToSqr(center);
            if (contains && distSq < bestDistSq) {
                best = candidate;
                bestDistSq = distSq;
            }
        }
        if (best != null) {
            return best;
        }
        // with none containing it, the first candidate in lookup order is used, or null when there
        // is none.
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    @Nullable
    private static BlockPos findPlaceholderNear(ServerLevel level, BlockPos center) {
        if (level.getBlockState(center).getBlock() == PortalPlaceholderBlock.instance) {
            return center;
        }
        // each radius scans its whole cube, so inner cells are read again; radius 5 alone reads 11
        // × 11 × 11 = 1331 states, and the first hit in dx, dy, dz order is returned rather than
        // the closest.
        for (int radius = 1; radius <= 5; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        BlockPos pos = center.offset(dx, dy, dz);
                        if (level.getBlockState(pos).getBlock() == PortalPlaceholderBlock.instance) {
                            return pos;
                        }
                    }
                }
            }
        }
        return null;
    }
}
