/*
 * The common mod entry point for ip_aeronautics, constructed by NeoForge on both sides with the
 * mod bus. It starts, once, each common part of the mod that registers its own listeners.
 */
package velretix.imm_ptl.core.platform_specific;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;

import velretix.imm_ptl.core.chunk_loading.ImmPtlChunkTracking;
import velretix.imm_ptl.core.compat.IPFramedPortalBlocks;
import velretix.imm_ptl.core.compat.IPLonePortalBlocks;
import velretix.imm_ptl.core.compat.IPPehkuiScaling;
import velretix.imm_ptl.core.compat.IPStallRecorder;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalAnchors;
import velretix.imm_ptl.core.network.ImmPtlNetworkConfig;

@Mod("ip_aeronautics")
public class IPRevampedModEntry {
    public IPRevampedModEntry(IEventBus modBus, ModContainer container) {
        ImmPtlNetworkConfig.init(modBus);
        ImmPtlChunkTracking.init();
        IPFramedPortalBlocks.init();
        IPLonePortalBlocks.init();
        IPStallRecorder.init();
        IPPehkuiScaling.init(modBus);
        if (ModList.get().isLoaded("sable")) {
            IPShipPortalAnchors.init();
        }
    }
}
