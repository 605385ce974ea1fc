// Stand-in for Pym's ScaleState: the scale each ship's client copy is drawn at. The client takes the
// scales the server sends (ScaleNetwork); each client tick a copy's drawn scale eases toward the one
// last sent for its ship (its pose's while none was), or snaps to it once after an immediate resize or
// one that did not start from the scale last sent.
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
    /** The share of the way to its target scale a copy's drawn scale goes each tick. */
    private static final double EASE = 0.5;
    private static final Set<UUID> SNAPS = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Double> SENT = new ConcurrentHashMap<>();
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

    /** Takes a resize of the ship from one scale to another, sent by the server. */
    public static void receive(UUID ship, double from, double to, boolean immediate) {
        Double last = SENT.put(ship, to);
        if (immediate || last == null || Math.abs(last - from) > 1e-9) {
            snap(ship);
        }
    }

    /** The scale last sent for the ship, or NaN while none was. */
    public static double sentScale(UUID ship) {
        return SENT.getOrDefault(ship, Double.NaN);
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
                double target = SENT.getOrDefault(ship.getUniqueId(), scaleOf(ship));
                double drawn = getClientScale((ClientSubLevel) ship);
                DRAWN.put((ClientSubLevel) ship, consumeClientInterpolationSnap(ship.getUniqueId()) ? target : drawn + (target - drawn) * EASE);
            }
        }
    }
}
