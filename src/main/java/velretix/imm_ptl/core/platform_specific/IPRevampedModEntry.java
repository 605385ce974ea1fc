/*
 * The common mod entry point for ip_aeronautics, constructed by NeoForge on both sides with the
 * mod bus. It starts, once, each common part of the mod that registers its own listeners.
 */
package velretix.imm_ptl.core.platform_specific;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

import velretix.imm_ptl.core.compat.IPStallRecorder;

@Mod("ip_aeronautics")
public class IPRevampedModEntry {
    public IPRevampedModEntry(IEventBus modBus, ModContainer container) {
        IPStallRecorder.init();
    }
}
