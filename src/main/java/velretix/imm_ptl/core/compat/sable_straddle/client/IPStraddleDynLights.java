/*
 * Keeps the dynamic lights of straddling ships on the side they are drawn: before each frame, a
 * light source inside a straddling ship's bounds that lies past the straddle's plane (on the cut
 * side, the part drawn in the destination world) is listed in IPDynLightsSuppression, so it does
 * not light the ship's own world; the list is emptied when the client leaves its world.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.nick1st.imm_ptl.events.ClientCleanupEvent;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import toni.sodiumdynamiclights.DynamicLightSource;
import toni.sodiumdynamiclights.SodiumDynamicLights;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.IPDynLightsSuppression;
import velretix.imm_ptl.core.compat.IPSodiumDynamicLightsExt;

public final class IPStraddleDynLights {
    private IPStraddleDynLights() {
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, e -> update());
        NeoForge.EVENT_BUS.addListener(ClientCleanupEvent.class, e -> IPDynLightsSuppression.suppressed.clear());
    }

    private static void update() {
        Set<Object> cut = new HashSet<>();
        List<IPStraddleClientSessions.Session> sessions = IPStraddleClientSessions.isEmpty()
            ? List.of() : IPStraddleClientSessions.renderSessions();
        if (!sessions.isEmpty()) {
            ((IPSodiumDynamicLightsExt) SodiumDynamicLights.get()).ip_forEachSource(source -> {
                if (isCutAway(source, sessions)) {
                    cut.add(source);
                }
            });
        }
        IPDynLightsSuppression.suppressed.retainAll(cut);
        IPDynLightsSuppression.suppressed.addAll(cut);
    }

    private static boolean isCutAway(DynamicLightSource source, List<IPStraddleClientSessions.Session> sessions) {
        Vec3 light = new Vec3(source.sdl$getDynamicLightX(), source.sdl$getDynamicLightY(), source.sdl$getDynamicLightZ());
        for (IPStraddleClientSessions.Session session : sessions) {
            ClientLevel level = ClientWorldLoader.getOptionalWorld(session.shipDim());
            SubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
            SubLevel ship = container == null ? null : container.getSubLevel(session.ship());
            if (ship == null || ship.isRemoved() || !contains(ship.boundingBox(), light)) {
                continue;
            }
            // The ship keeps the side against the portal normal (IPStraddleClientSessions.keepPlanesOf).
            if (light.subtract(session.origin()).dot(session.normal()) > 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(BoundingBox3dc box, Vec3 p) {
        return p.x >= box.minX() && p.x <= box.maxX() && p.y >= box.minY() && p.y <= box.maxY()
            && p.z >= box.minZ() && p.z <= box.maxZ();
    }
}
