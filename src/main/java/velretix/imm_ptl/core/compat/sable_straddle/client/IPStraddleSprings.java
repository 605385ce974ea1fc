/*
 * Works out which straddle session a Simulated spring crosses, then hides it, clips it, or redraws
 * it under projection. crossingSession picks the session. hides and clippingSource both rely on
 * keptSide, which prefers the active projection plane and otherwise uses the half-space behind the
 * session. drawFarParts walks the sessions rendering into the current level, and from each
 * non-controller part on a session's ship it redraws that part's controller through
 * Impl.drawFarPart. Every path that touches Simulated classes goes through Impl and checks
 * SIMULATED_LOADED first, and when there are no sessions at all the work is skipped early.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.render.dispatcher.SubLevelRenderDispatcher;
import dev.simulated_team.simulated.content.blocks.spring.SpringBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/// Compat for Simulated's spring blocks across a straddled seam — the
/// spring-renderer analogue of [IPStraddleRopes].
///
/// The two ends of a spring ([SpringBlockEntity]) can be on different ships, so the
/// crossing session is looked up on the controller's ship and then on the partner's.
public final class IPStraddleSprings {
    
    /// Whether Simulated is loaded. [#Impl] touches Simulated only behind this check.
    private static final boolean SIMULATED_LOADED =
        ModList.get().isLoaded("simulated");
    
    private IPStraddleSprings() {
    }
    
    /// The session whose cross section a spring on this controller ship crosses: the
    /// projection session if projecting, else among [IPStraddleClientSessions#renderSessionsOf]
    /// the one the spring crosses.
    public static IPStraddleClientSessions.@Nullable Session crossingSession(
        BlockEntity controller
    ) {
        // When Simulated is absent, Impl is never reached, so its Simulated classes are never
        // needed. With no sessions there is nothing to cross.
        if (!SIMULATED_LOADED || IPStraddleClientSessions.isEmpty()) {
            return null;
        }
        return Impl.crossingSession(controller);
    }
    
    /**
     * A controller outside any client ship is never hidden. Otherwise the answer comes from
     * facesPortalClipAway applied to the plane chosen by keptSide.
     */
    public static boolean hides(
        BlockEntity controller, IPStraddleClientSessions.Session session
    ) {
        return Sable.HELPER.getContaining(controller) instanceof ClientSubLevel sub
            && IPStraddleRender.facesPortalClipAway(keptSide(sub, session));
    }
    
    /**
     * The clipping wrapper is anchored at the controller's block position inside its ship. A
     * controller outside any client ship gets the source back unchanged.
     */
    public static MultiBufferSource clippingSource(
        BlockEntity controller, IPStraddleClientSessions.Session session, PoseStack poseStack,
        MultiBufferSource source
    ) {
        if (Sable.HELPER.getContaining(controller) instanceof ClientSubLevel sub) {
            return IPStraddleRender.clippingSourceAt(
                sub, controller.getBlockPos(), poseStack, source,
                keptSide(sub, session)
            );
        }
        return source;
    }
    
    /// The projection plane while projecting, else the session's half-space behind its normal.
    private static IPStraddleRender.KeepPlane keptSide(
        ClientSubLevel sub, IPStraddleClientSessions.Session session
    ) {
        // The projection plane is used only when a projection session is active for this ship and
        // planeFor gives a plane. Otherwise the session normal is negated, so the kept half-space
        // lies behind the session's cross section.
        IPStraddleRender.KeepPlane projected = IPStraddleRender.projectionSession(sub) != null
            ? IPStraddleRender.planeFor(sub)
            : null;
        return projected != null
            ? projected
            : new IPStraddleRender.KeepPlane(session.origin(), session.normal().scale(-1));
    }
    
    /// For every session rendering into the current level, draws the springs whose
    /// partner part is on that session's ship under the session's projection.
    public static void drawFarParts(
        SubLevelRenderDispatcher.BlockEntityRenderer dispatcher, double camX, double camY,
        double camZ, float tickDelta
    ) {
        ClientLevel level = Minecraft.getInstance().level;
        // Nothing is drawn while a projection is active, or when there is no level or no session.
        if (!SIMULATED_LOADED || level == null || IPStraddleRender.isProjecting()
            || IPStraddleClientSessions.isEmpty()) {
            return;
        }
        for (IPStraddleClientSessions.Session session
            : IPStraddleClientSessions.renderSessionsInto(level.dimension())) {
            // A session whose ship can't be resolved on the client is skipped, and the other
            // sessions are still drawn.
            ClientSubLevel sub = IPStraddleRender.shipOf(session);
            if (sub == null) {
                continue;
            }
            IPStraddleRopes.forEachBlockEntity(
                sub, be -> Impl.drawFarPart(
                    be, session, dispatcher, camX, camY, camZ, tickDelta
                )
            );
        }
    }
    
    /// Touches Simulated classes; reached only when Simulated is loaded.
    private static final class Impl {
        
        static IPStraddleClientSessions.@Nullable Session crossingSession(BlockEntity blockEntity) {
            // Only a controller part that sits on a client ship is checked. Non-controller parts
            // and parts outside a ship give null.
            if (!(blockEntity instanceof SpringBlockEntity spring)
                || !spring.isController()
                || !(Sable.HELPER.getContaining(spring) instanceof ClientSubLevel sub)) {
                return null;
            }
            var partner = spring.getPairedSpring();
            if (partner == null) {
                return null;
            }
            // The partner may sit on no ship, in which case its centre is used as it stands
            // instead of being transformed by a ship pose.
            SubLevel other = Sable.HELPER.getContaining(partner);
            Vector3dc worldA = worldCentre(sub, spring.getCenter());
            Vector3dc worldB = other instanceof ClientSubLevel os
                ? worldCentre(os, partner.getCenter())
                : partner.getCenter();
            // While projecting, the projection session is the only candidate: it is returned when
            // the spring segment crosses it, and otherwise the result is null.
            IPStraddleClientSessions.Session projectionSession = IPStraddleRender.projectionSession(sub);
            if (projectionSession != null) {
                return IPStraddleRopes.throughInterval(projectionSession, worldA, worldB) != null
                    ? projectionSession : null;
            }
            // The controller's ship is searched before the partner's, and the first session whose
            // cross section the segment between the two world centres passes through wins.
            for (IPStraddleClientSessions.Session candidate : IPStraddleClientSessions.renderSessionsOf(sub)) {
                if (IPStraddleRopes.throughInterval(candidate, worldA, worldB) != null) {
                    return candidate;
                }
            }
            if (other != null) {
                for (IPStraddleClientSessions.Session candidate
                    : IPStraddleClientSessions.renderSessionsOf(other)) {
                    if (IPStraddleRopes.throughInterval(candidate, worldA, worldB) != null) {
                        return candidate;
                    }
                }
            }
            return null;
        }
        
        /// The part's world-frame centre on its ship's real render pose.
        private static Vector3dc worldCentre(
            ClientSubLevel sub, Vector3dc plotCentre
        ) {
            // Uses the ship's real render pose and writes the result into a new vector.
            return IPStraddleRender.realRenderPose(sub)
                .transformPosition(plotCentre, new Vector3d());
        }
        
        /// From a non-controller spring part, draws its controller under the session's
        /// projection; controllers are no-ops.
        static void drawFarPart(
            BlockEntity blockEntity, IPStraddleClientSessions.Session session,
            SubLevelRenderDispatcher.BlockEntityRenderer dispatcher, double camX,
            double camY, double camZ, float tickDelta
        ) {
            // Far drawing starts from the non-controller part, so each spring is reached once per
            // session through the part lying on that session's ship.
            if (!(blockEntity instanceof SpringBlockEntity spring) || spring.isController()) {
                return;
            }
            var controller = spring.getPairedSpring();
            if (controller == null
                || !(Sable.HELPER.getContaining(controller)
                instanceof ClientSubLevel sub)) {
                return;
            }
            // Skip when the controller's ship already has a session for this portal.
            if (IPStraddleClientSessions.renderSessionsOf(sub).stream()
                .anyMatch(s -> s.portal().equals(session.portal()))) {
                return;
            }
            // The filter compares by identity, so among the controller ship's block entities only
            // this controller is drawn under the session's projection.
            IPStraddleRender.withProjection(
                sub, session,
                () -> IPStraddleRopes.drawProjected(
                    sub, dispatcher, camX, camY, camZ, tickDelta,
                    be -> be == controller
                )
            );
        }
        
    }
    
}
