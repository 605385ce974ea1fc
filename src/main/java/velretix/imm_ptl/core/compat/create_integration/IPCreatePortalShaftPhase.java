/*
 * Keeps a client-side angle shift for each kinetic network and adds it to the rotation angle
 * offset of every block entity in that network. update replaces the whole shift table at once and
 * redraws the networks whose shift changed or went away. extraOffset reads that table on every
 * angle query and scales the root's shift by the member's speed. rawAngleOffset turns the extra
 * shift off for one call on the current thread.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import velretix.imm_ptl.core.compat.mixin_create.IPRotationPropagatorInvoker;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalWorldEffect;

public final class IPCreatePortalShaftPhase {
    // client-side extra rotation angle per kinetic network, measured against a root block entity
    // and scaled by each member's speed relative to the root's.

    private static final int MAX_REDRAWN = 4096;

    record Key(ResourceKey<Level> dimension, long network) {
    }

    // the angle shift of a network and the block entity it is measured from
    record Shift(int degrees, WeakReference<KineticBlockEntity> root) {
        boolean sameAs(Shift other) {
            // roots are compared by identity of their referents, so two shifts whose weak
            // references were both cleared count as the same.
            return other != null && degrees == other.degrees && root.get() == other.root.get();
        }
    }

    /**
     * always replaced whole, never mutated; extraOffset reads it once into a local, so a
     * concurrent update can't change the map during one lookup.
     */
    private static volatile Map<Key, Shift> shifts = Map.of();
    // set while reading Create's own angle offset, so extraOffset adds nothing then
    private static final ThreadLocal<boolean[]> RAW = ThreadLocal.withInitial(() -> new boolean[1]);

    private IPCreatePortalShaftPhase() {
    }

    public static int extraOffset(KineticBlockEntity be) {
        Long network = be.network;
        Map<Key, Shift> current = shifts;
        if (network == null || current.isEmpty() || RAW.get()[0]
            || be.getLevel() == null || !be.getLevel().isClientSide()
        ) {
            return 0;
        }
        Shift shift = current.get(new Key(be.getLevel().dimension(), network));
        KineticBlockEntity root = shift == null ? null : shift.root().get();
        // a collected or removed root gives no shift, even while the table still holds its key.
        if (root == null || root.isRemoved()) {
            return 0;
        }
        // example: shift 90, root speed 32 and member speed -64 give round(90 * -64 / 32) = -180;
        // a zero root speed would divide by zero, so it yields nothing.
        float rootSpeed = root.getTheoreticalSpeed();
        if (rootSpeed == 0) {
            return 0;
        }
        // the root's shift scaled by this block entity's speed relative to the root's
        return Math.round(shift.degrees() * be.getTheoreticalSpeed() / rootSpeed);
    }

    // Create's own rotation angle offset, without the extra shift
    static int rawAngleOffset(KineticBlockEntity be, Direction.Axis axis) {
        boolean[] raw = RAW.get();
        // the flag lives in a per-thread array so it can be flipped without resetting the
        // ThreadLocal; finally clears it even if the call throws.
        raw[0] = true;
        try {
            return be.getRotationAngleOffset(axis);
        } finally {
            raw[0] = false;
        }
    }

    /**
     * null when the block entity has no network or no level, so callers must skip it.
     */
    static Key keyOf(KineticBlockEntity be) {
        return be.network == null || be.getLevel() == null
            ? null
            : new Key(be.getLevel().dimension(), be.network);
    }

    static void update(Map<Key, Shift> found) {
        Map<Key, Shift> previous = shifts;
        // when the table stays empty there is nothing to publish or redraw, so the volatile write
        // is skipped.
        if (previous.isEmpty() && found.isEmpty()) {
            return;
        }
        // Map.copyOf gives an immutable snapshot, so the caller may go on reusing found; it
        // rejects null keys or values.
        shifts = found.isEmpty() ? Map.of() : Map.copyOf(found);
        // redraw the networks whose shift changed or went away
        for (Map.Entry<Key, Shift> entry : found.entrySet()) {
            if (!entry.getValue().sameAs(previous.get(entry.getKey()))) {
                redraw(entry.getValue().root().get());
            }
        }
        // networks that lost their shift are redrawn through their old root so their blocks drop
        // it.
        for (Map.Entry<Key, Shift> entry : previous.entrySet()) {
            if (!found.containsKey(entry.getKey())) {
                redraw(entry.getValue().root().get());
            }
        }
    }

    private static void redraw(KineticBlockEntity root) {
        if (root == null || root.isRemoved()
            || !(root.getLevel() instanceof ClientLevel level) || root.network == null
        ) {
            return;
        }
        // identity set, so distinct block entities that compare equal are still each collected.
        Set<KineticBlockEntity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayDeque<KineticBlockEntity> queue = new ArrayDeque<>();
        queue.add(root);
        seen.add(root);
        // breadth-first walk from the root over connected neighbours, keeping only those on the
        // root's network.
        while (!queue.isEmpty() && seen.size() < MAX_REDRAWN) {
            for (KineticBlockEntity next : IPRotationPropagatorInvoker.ip$getConnectedNeighbours(queue.poll())) {
                if (Objects.equals(next.network, root.network) && seen.add(next)) {
                    queue.add(next);
                }
            }
        }
        IPPortalWorldEffect.queueUpdates(level, seen);
    }

    /**
     * a fresh mutable map for a caller to fill before passing it to update.
     */
    static Map<Key, Shift> newFound() {
        return new HashMap<>();
    }
}
