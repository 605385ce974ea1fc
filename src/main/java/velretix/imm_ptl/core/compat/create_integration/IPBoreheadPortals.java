/*
 * Keeps, per server level, the game time at which each borehead bearing was last marked as a far
 * supplier, and builds a packet sink that routes multi-mining syncs to the players viewing the
 * mined positions. markFarSupplier refreshes a bearing's mark, and isFarSupplier treats a mark
 * older than FAR_SUPPLIER_TICKS as gone and drops it. Both share the static FAR_SUPPLIERS map,
 * whose weak level keys let an unloaded level's entries be collected.
 */
package velretix.imm_ptl.core.compat.create_integration;

import dev.ryanhcode.offroad.network.borehead_bearing.ClientboundMultiMiningSync;

import foundry.veil.api.network.VeilPacketManager;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;

/**
 * Borehead Bearings in portal views: tracks bearings marked as far suppliers and sends
 * multi-mining syncs to the players viewing the mined blocks.
 */
public final class IPBoreheadPortals {
    private IPBoreheadPortals() {
    }
    
    // a far-supplier mark that is not refreshed within this many ticks expires
    private static final long FAR_SUPPLIER_TICKS = 100;
    
    // game time at which each bearing was last marked as far supplier, per level
    private static final Map<ServerLevel, Map<BlockPos, Long>> FAR_SUPPLIERS = new WeakHashMap<>();
    
    public static void markFarSupplier(ServerLevel level, BlockPos bearing) {
        // The level's map is created on the first mark; isFarSupplier never creates one and
        // answers false while it is absent.
        Map<BlockPos, Long> suppliers = FAR_SUPPLIERS.computeIfAbsent(level, l -> new HashMap<>());
        
        // Expired marks are pruned only once the map holds more than 256 bearings, so a smaller
        // map keeps stale entries until isFarSupplier looks them up.
        if (suppliers.size() > 256) {
            suppliers.values().removeIf(seen -> level.getGameTime() - seen > FAR_SUPPLIER_TICKS);
        }
        
        // immutable() keeps a mutable position passed in from changing the key after it is stored.
        suppliers.put(bearing.immutable(), level.getGameTime());
    }
    
    public static boolean isFarSupplier(ServerLevel level, BlockPos pos) {
        Map<BlockPos, Long> suppliers = FAR_SUPPLIERS.get(level);
        if (suppliers == null) {
            return false;
        }
        
        Long seen = suppliers.get(pos);
        if (seen == null) {
            return false;
        }
        
        // With a mark at game time 1000, a check at 1100 still passes because the difference of
        // 100 is not above the limit, while a check at 1101 removes the mark and returns false.
        if (level.getGameTime() - seen > FAR_SUPPLIER_TICKS) {
            suppliers.remove(pos);
            return false;
        }
        return true;
    }
    
    /**
     * A {@link VeilPacketManager.PacketSink} that sends multi-mining syncs to the players viewing
     * the mined blocks, and any other payload to the whole level.
     */
    public static VeilPacketManager.PacketSink blockViewers(ServerLevel level) {
        return new VeilPacketManager.PacketSink() {
            @Override
            public void sendPacket(CustomPacketPayload... payloads) {
                for (CustomPacketPayload payload : payloads) {
                    // Only the keys of the sync's inData are used, as the positions whose viewers
                    // receive the packet.
                    if (payload instanceof ClientboundMultiMiningSync sync) {
                        IPFarBlocks.sendToViewers(
                            level,
                            sync.inData.keySet(),
                            new ClientboundCustomPayloadPacket(payload)
                        );
                    }
                    else {
                        // Wraps the payload and hands it to the Packet overload below, which sends
                        // it to every player in the level.
                        sendPacket(new ClientboundCustomPayloadPacket(payload));
                    }
                }
            }
            
            public void sendPacket(Packet<?> packet) {
                VeilPacketManager.level(level).sendPacket(packet);
            }
        };
    }
}
