// Stand-in for Pym's ScaleState: the scale each ship's client copy is drawn at. Each client tick it
// eases toward the scale of the copy's pose, or snaps to it once after a resize that asked clients to
// (an immediate one; the stand-ins' server and client share the process, so the request lands here).
package com.misterblusky9.pym.internal.scale;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

import org.joml.Vector3dc;

public final class ScaleState {
    /** The share of the way to its pose's scale a copy's drawn scale goes each tick. */
    private static final double EASE = 0.5;
    private static final Set<UUID> SNAPS = ConcurrentHashMap.newKeySet();
    private static final Map<ClientSubLevel, Double> DRAWN = new WeakHashMap<>();

    private ScaleState() {
    }

    /** The largest of the ship's pose's axis scales. */
    public static double scaleOf(SubLevel ship) {
        Vector3dc scale = ship.logicalPose().scale();
        return Math.max(Math.abs(scale.x()), Math.max(Math.abs(scale.y()), Math.abs(scale.z())));
    }

    /** The ship's client copies snap to their next scale. */
    public static void snap(UUID ship) {
        SNAPS.add(ship);
    }

    public static boolean consumeClientInterpolationSnap(UUID ship) {
        return SNAPS.remove(ship);
    }

    public static double getClientScale(ClientSubLevel ship) {
        Double drawn = DRAWN.get(ship);
        return drawn != null ? drawn : scaleOf(ship);
    }

    public static void tick() {
        if (Minecraft.getInstance().level != null
            && ClientSubLevelContainer.getContainer(Minecraft.getInstance().level) instanceof ClientSubLevelContainer container) {
            for (SubLevel ship : container.getAllSubLevels()) {
                double target = scaleOf(ship);
                double drawn = getClientScale((ClientSubLevel) ship);
                DRAWN.put((ClientSubLevel) ship, consumeClientInterpolationSnap(ship.getUniqueId()) ? target : drawn + (target - drawn) * EASE);
            }
        }
    }
}
