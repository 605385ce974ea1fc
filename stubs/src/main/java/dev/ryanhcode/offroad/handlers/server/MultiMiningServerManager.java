// Stand-in for Offroad's MultiMiningServerManager: one per level, the blocks being mined there and by what.
// A supplier refreshes its blocks each tick; after each server tick every level's blocks mined by a
// live supplier that refreshed them gain that supplier's speed over their destroy time, break at
// stage 10, the rest are dropped, and each supplier's crack stages are synced to the players
// tracking it.
package dev.ryanhcode.offroad.handlers.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import dev.ryanhcode.offroad.network.borehead_bearing.ClientboundMultiMiningSync;

import foundry.veil.api.network.VeilPacketManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class MultiMiningServerManager {
    private static final class Mining {
        final MultiMiningSupplier supplier;
        float progress;
        boolean refreshed = true;

        Mining(MultiMiningSupplier supplier) {
            this.supplier = supplier;
        }
    }

    private static final Map<Level, MultiMiningServerManager> MANAGERS = new WeakHashMap<>();

    static {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class,
            event -> List.copyOf(MANAGERS.values()).forEach(MultiMiningServerManager::handleTicking));
    }

    private final ServerLevel level;
    private final Map<BlockPos, Mining> mining = new HashMap<>();

    private MultiMiningServerManager(ServerLevel level) {
        this.level = level;
    }

    /** Mines the block for the supplier this tick; true when it was not being mined before. */
    public static boolean addOrRefreshPos(Level level, BlockPos pos, MultiMiningSupplier supplier) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        Map<BlockPos, Mining> mining = MANAGERS.computeIfAbsent(level, l -> new MultiMiningServerManager(serverLevel)).mining;
        Mining entry = mining.get(pos);
        if (entry == null || entry.supplier != supplier) {
            mining.put(pos.immutable(), new Mining(supplier));
            return true;
        }
        entry.refreshed = true;
        return false;
    }

    public void handleTicking() {
        if (mining.isEmpty()) {
            return;
        }
        Map<MultiMiningSupplier, Map<BlockPos, Integer>> stages = new LinkedHashMap<>();
        Iterator<Map.Entry<BlockPos, Mining>> it = mining.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Mining> entry = it.next();
            Mining m = entry.getValue();
            BlockState state = level.getBlockState(entry.getKey());
            if (!m.refreshed || m.supplier.isRemoved() || state.isAir()) {
                it.remove();
                continue;
            }
            m.refreshed = false;
            m.progress += m.supplier.getMiningSpeed() / Math.max(state.getDestroySpeed(level, entry.getKey()), 1);
            if (m.progress >= 10) {
                level.destroyBlock(entry.getKey(), true);
                it.remove();
                continue;
            }
            stages.computeIfAbsent(m.supplier, s -> new HashMap<>()).put(entry.getKey(), (int) m.progress);
        }
        for (Map.Entry<MultiMiningSupplier, Map<BlockPos, Integer>> entry : stages.entrySet()) {
            VeilPacketManager.tracking(level, entry.getKey().getBlockPos())
                .sendPacket(new ClientboundMultiMiningSync(entry.getValue()));
        }
    }
}
