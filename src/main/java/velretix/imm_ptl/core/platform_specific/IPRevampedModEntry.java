/*
 * The common mod entry point for ip_aeronautics, constructed by NeoForge on both sides with the
 * mod bus. It starts, once, each common part of the mod that registers its own listeners.
 */
package velretix.imm_ptl.core.platform_specific;

import net.minecraft.world.ItemInteractionResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import velretix.imm_ptl.core.chunk_loading.ImmPtlChunkTracking;
import velretix.imm_ptl.core.commands.PortalCommand;
import velretix.imm_ptl.core.compat.IPFramedPortalBlocks;
import velretix.imm_ptl.core.compat.IPLonePortalBlocks;
import velretix.imm_ptl.core.compat.IPPehkuiScaling;
import velretix.imm_ptl.core.compat.IPStallRecorder;
import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalEdges;
import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalPieces;
import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalShaftPlacement;
import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalShafts;
import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalTrackProvider;
import velretix.imm_ptl.core.compat.create_integration.IPElevatorShaftLoading;
import velretix.imm_ptl.core.compat.create_integration.IPPnpPortalRelay;
import velretix.imm_ptl.core.compat.sable_integration.IPShipLoadGuard;
import velretix.imm_ptl.core.compat.sable_integration.IPShipPortalTraversal;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalAnchors;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleCommand;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalCommand;
import velretix.imm_ptl.core.portal.nether_portal.NetherPortalGeneration;
import velretix.imm_ptl.core.network.ImmPtlNetworkConfig;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;

@Mod("ip_aeronautics")
public class IPRevampedModEntry {
    /**
     * NeoForge constructs this once while loading mods; modBus goes only to the parts that listen
     * for mod-bus events (network config, Pehkui scaling and the PnP relay), while game events are
     * registered on NeoForge.EVENT_BUS.
     */
    public IPRevampedModEntry(IEventBus modBus, ModContainer container) {
        ImmPtlNetworkConfig.init(modBus);
        ImmPtlChunkTracking.init();
        NetherPortalGeneration.init();
        IPFramedPortalBlocks.init();
        IPLonePortalBlocks.init();
        IPStallRecorder.init();
        // ServerTickEvent.Post fires at the end of each server tick, so the teleportation manager
        // of that server runs once per tick, after the levels have ticked.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> ServerTeleportationManager.of(event.getServer()).tick());
        IPPehkuiScaling.init(modBus);
        // RegisterCommandsEvent fires each time the server builds its command dispatcher,
        // including on /reload, so the portal commands are registered again into every new
        // dispatcher.
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> PortalCommand.register(event.getDispatcher()));
        // Ship support, with its two extra commands and its start and tick listeners, is set up
        // only when a mod with id sable is loaded; without it none of these parts are started.
        if (ModList.get().isLoaded("sable")) {
            IPShipPortalAnchors.init();
            NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> IPShipPortalCommand.register(event.getDispatcher()));
            NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> IPStraddleCommand.register(event.getDispatcher()));
            IPShipPortalTraversal.init();
            // The audit waits for ServerStartedEvent, which fires once the server has finished
            // starting and its levels exist.
            NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, event -> IPShipLoadGuard.audit());
            NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> IPShipPortalTraversal.tick(event.getServer()));
        }
        // Everything in this branch is started only when a mod with id create is loaded.
        if (ModList.get().isLoaded("create")) {
            IPCreatePortalPieces.init();
            IPCreatePortalShafts.init();
            IPCreatePortalEdges.init();
            IPCreatePortalTrackProvider.register();
            IPCreatePortalShaftPlacement.register();
            // UseItemOnBlockEvent fires when a player uses an item on a block; the placement hook
            // gets the item, the clicked block's state read from the level, the position, the
            // player, the hand and the hit.
            NeoForge.EVENT_BUS.addListener(UseItemOnBlockEvent.class, event -> {
                ItemInteractionResult result = IPCreatePortalShaftPlacement.useItemOn(
                    event.getItemStack(), event.getLevel().getBlockState(event.getPos()), event.getLevel(),
                    event.getPos(), event.getPlayer(), event.getHand(), event.getHitResult());
                // A null result means the hook did not handle this use, so the event goes on
                // unchanged; any other result cancels the event and becomes the outcome of the
                // click.
                if (result != null) {
                    event.cancelWithResult(result);
                }
            });
            IPPnpPortalRelay.init(modBus);
            IPElevatorShaftLoading.init();
        }
    }
}
