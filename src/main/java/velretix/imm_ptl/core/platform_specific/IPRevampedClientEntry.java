/*
 * Client-only mod entry point for ip_aeronautics that registers IPConfigScreen as the config
 * screen, passing the mod list screen as the parent so closing returns there, and on client setup
 * starts the client (IPModMainClient.init) once and runs the client inits nothing else calls; it
 * also registers the portal pieces' client listeners and, with Create, the render-stage listeners
 * of elevators, carriages and belts (items past a portal drawn at its far side), and the frame's
 * seated crossing of elevator riders and the train riders' trace.
 */
package velretix.imm_ptl.core.platform_specific;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.IPModMainClient;
import velretix.imm_ptl.core.compat.IPSeatedView;
import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageVanillaDraw;
import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalBeltLook;
import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalBeltsClient;
import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalPieces;
import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalShaftHalves;
import velretix.imm_ptl.core.compat.create_integration.IPCreateRiderTrace;
import velretix.imm_ptl.core.compat.create_integration.IPElevatorPortalsClient;
import velretix.imm_ptl.core.compat.create_integration.IPElevatorSeatCrossingClient;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalPieceWalk;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalSectionPieces;
import velretix.imm_ptl.peripheral.dim_stack.IPStackFallColumns;

@Mod(value = "ip_aeronautics", dist = Dist.CLIENT)
public class IPRevampedClientEntry {
    public static final Set<String> IP_ALIAS_IDS = Set.of(
        "immersive_portals_core",
        "immersive_portals",
        "imm_ptl",
        "q_misc_util"
    );

    public IPRevampedClientEntry(IEventBus modBus, ModContainer container) {
        // Opens IPConfigScreen from the mod list's config button.
        container.registerExtensionPoint(IConfigScreenFactory.class,
            (modContainer, parent) -> new IPConfigScreen(parent));
        modBus.addListener(FMLClientSetupEvent.class, event -> IPModMainClient.init());
        // Client inits nothing else calls: the dim-stack fall columns.
        modBus.addListener(FMLClientSetupEvent.class, event -> IPStackFallColumns.init());
        // Portal pieces: the client's search for blocks facing portals (each tenth tick, and before
        // a frame after a change) and the geometry they add to section builds.
        NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, IPPortalPieceWalk::onClientTick);
        NeoForge.EVENT_BUS.addListener(IPGlobal.PreGameRenderEvent.class, IPPortalPieceWalk::onPreGameRender);
        NeoForge.EVENT_BUS.addListener(AddSectionGeometryEvent.class, IPPortalSectionPieces::onAddSectionGeometry);
        // The render-stage listeners of Create's elevators (far pulley parts) and carriages (far
        // halves drawn without Flywheel) and belts (items past a portal drawn at the far side, and
        // the far-side loop of a belt end that nothing continues).
        if (ModList.get().isLoaded("create")) {
            NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, IPElevatorPortalsClient::onRenderStage);
            NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, IPCreateCarriageVanillaDraw::onRenderStage);
            NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, IPCreatePortalBeltsClient::onRenderStage);
            NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, IPCreatePortalShaftHalves::onRenderStage);
            NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, IPCreatePortalBeltLook::onRenderStage);
            // Each frame: a rider seated on an elevator copy whose eye passed its plane goes on to the
            // next copy before the frame; the train riders' trace after it.
            NeoForge.EVENT_BUS.addListener(IPGlobal.PreGameRenderEvent.class,
                event -> IPElevatorSeatCrossingClient.manage(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true)));
            NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Post.class, event -> IPCreateRiderTrace.afterFrame(
                IPSeatedView.of(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true)) != null));
            // The piece scanners of shafts, pipes, tracks and belts, on client setup.
            modBus.addListener(FMLClientSetupEvent.class, event -> IPCreatePortalPieces.initClient());
        }
    }
}
