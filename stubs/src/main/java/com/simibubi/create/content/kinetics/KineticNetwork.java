// Stand-in for Create's KineticNetwork: the kinetic block entities turning together in one level.
// Its capacity is what its sources add, its stress what its members apply; every change hands the
// totals to each member.
package com.simibubi.create.content.kinetics;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.world.level.LevelAccessor;

public class KineticNetwork {
    private static final Map<LevelAccessor, Map<Long, KineticNetwork>> NETWORKS = new WeakHashMap<>();

    public final Long id;
    public final Map<KineticBlockEntity, Float> sources = new LinkedHashMap<>();
    public final Map<KineticBlockEntity, Float> members = new LinkedHashMap<>();
    private float currentCapacity;
    private float currentStress;

    public KineticNetwork(Long id) {
        this.id = id;
    }

    /** The level's network with this id, made when missing. */
    public static KineticNetwork of(LevelAccessor level, Long id) {
        return NETWORKS.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(id, KineticNetwork::new);
    }

    public void add(KineticBlockEntity be) {
        if (members.containsKey(be)) {
            return;
        }
        if (be.isSource()) {
            sources.put(be, be.getGeneratedSpeed());
        }
        members.put(be, be.calculateStressApplied());
        updateNetwork();
    }

    public void remove(KineticBlockEntity be) {
        if (members.remove(be) == null && sources.remove(be) == null) {
            return;
        }
        sources.remove(be);
        be.updateFromNetwork(0, 0, 0);
        updateNetwork();
    }

    /** Sums capacity and stress again and hands the totals to every member. */
    public void updateNetwork() {
        float capacity = 0;
        for (KineticBlockEntity source : sources.keySet()) {
            capacity += source.calculateAddedStressCapacity();
        }
        float stress = 0;
        for (KineticBlockEntity member : members.keySet()) {
            float applied = member.calculateStressApplied();
            members.put(member, applied);
            stress += applied;
        }
        currentCapacity = capacity;
        currentStress = stress;
        for (KineticBlockEntity member : members.keySet()) {
            member.updateFromNetwork(capacity, stress, members.size());
        }
    }

    public float calculateCapacity() {
        return currentCapacity;
    }

    public float calculateStress() {
        return currentStress;
    }

    public int getSize() {
        return members.size();
    }
}
