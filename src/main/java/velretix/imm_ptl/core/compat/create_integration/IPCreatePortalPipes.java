/*
 * Makes Create pumps push and pull through portal faces. A pipe face that touches a portal block
 * counts as a valid end of a pump's pipes; the pressure a pump puts on such a face is put, the
 * other way round (flowing in where it flows out), on the face of the pipe that touches the portal
 * on its far side.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.IPPortalLookup;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFaces;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFrame;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalShipFrames;
import velretix.imm_ptl.core.portal.Portal;

public final class IPCreatePortalPipes {
    private IPCreatePortalPipes() {
    }

    /** The pipe position on the far side of a portal, and its face toward the portal. */
    public record Link(ServerLevel farLevel, BlockPos farPos, Direction farSide) {
    }

    /** Where the pipe face touching a portal leads: the first cell the portal's far side opens onto. */
    @Nullable
    public static Link link(ServerLevel level, BlockPos pipePos, Direction face) {
        IPPortalFrame frame = IPPortalFaces.SABLE ? IPPortalShipFrames.frameAt(level, pipePos) : null;
        IPPortalFaces.Face at = IPPortalFaces.face(frame, pipePos, face);
        for (Portal portal : IPPortalLookup.touching(level, at.search(), p -> p.isTeleportable() && !p.isRemoved())) {
            IPPortalFaces.Opening opening = IPPortalFaces.opening(portal, frame, at);
            if (opening == null || !(opening.farLevel() instanceof ServerLevel farLevel)) {
                continue;
            }
            Link link = IPPortalFaces.far(opening,
                (farFrame, farPos, farFaceSide, farGap, plane) -> new Link(farLevel, farPos.immutable(), farFaceSide.getOpposite()));
            if (link != null) {
                return link;
            }
        }
        return null;
    }

    /** The pipe at the far end of the link, when one is there and open toward the portal. */
    @Nullable
    public static FluidTransportBehaviour farPipe(Link link) {
        if (!link.farLevel().isLoaded(link.farPos())) {
            return null;
        }
        FluidTransportBehaviour pipe = FluidPropagator.getPipe(link.farLevel(), link.farPos());
        return pipe != null && pipe.canHaveFlowToward(link.farLevel().getBlockState(link.farPos()), link.farSide()) ? pipe : null;
    }

    /** The face of the block at the position looks at a portal block. */
    public static boolean isPortalFace(LevelAccessor world, BlockPos pos, Direction face) {
        return IPPortalFaces.facesPortalBlock(world.getBlockState(pos.relative(face)), face);
    }

    /** An unloaded position that a portal covers. */
    public static boolean isPortalBeyondWorldEdge(Level world, BlockPos pos) {
        return !IPPortalLookup.touching(world, new AABB(pos), Portal::isTeleportable).isEmpty();
    }

    /** Carries the pressure a pump put on a pipe's portal face to the pipe on the portal's far side. */
    public static void afterPumpPressure(FluidTransportBehaviour pipe, Direction side, boolean inbound, float pressure, int distance) {
        if (!(pipe.getWorld() instanceof ServerLevel level) || !isPortalFace(level, pipe.getPos(), side)) {
            return;
        }
        Link link = link(level, pipe.getPos(), side);
        FluidTransportBehaviour far = link == null ? null : farPipe(link);
        if (far != null) {
            far.addPressure(link.farSide(), !inbound, pressure);
        }
    }
}
