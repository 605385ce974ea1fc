/*
 * Runs the client-side startup of the portal mod. Compatibility hooks are enabled only when their
 * companion mods are loaded. Game-event listeners are registered on the NeoForge bus. Renderer
 * setup is handed to the client main-thread executor, and the remaining subsystems are initialized
 * in a fixed sequence.
 */
package velretix.imm_ptl.core;

import de.nick1st.imm_ptl.events.ClientCleanupEvent;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

import velretix.imm_ptl.core.collision.CollisionHelper;
import velretix.imm_ptl.core.commands.ClientDebugCommand;
import velretix.imm_ptl.core.compat.IPMixinReport;
import velretix.imm_ptl.core.compat.dh_integration.IPDhLodOcclusionCapture;
import velretix.imm_ptl.core.compat.dh_integration.IPDhPortalDrawnChunks;
import velretix.imm_ptl.core.compat.dh_integration.IPDhPortalFog;
import velretix.imm_ptl.core.compat.sable_integration.IPShipRenderWatchdog;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPBalloonOverlayClip;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleClientSessions;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleDynLights;
import velretix.imm_ptl.core.miscellaneous.DubiousThings;
import velretix.imm_ptl.core.miscellaneous.GcMonitor;
import velretix.imm_ptl.core.network.ImmPtlNetworkConfig;
import velretix.imm_ptl.core.portal.PortalRenderInfo;
import velretix.imm_ptl.core.portal.animation.ClientPortalAnimationManagement;
import velretix.imm_ptl.core.portal.animation.StableClientTimer;
import velretix.imm_ptl.core.render.CrossPortalEntityRenderer;
import velretix.imm_ptl.core.render.ForceMainThreadRebuild;
import velretix.imm_ptl.core.render.GuiPortalRendering;
import velretix.imm_ptl.core.render.ImmPtlViewArea;
import velretix.imm_ptl.core.render.MyRenderHelper;
import velretix.imm_ptl.core.render.ShaderCodeTransformation;
import velretix.imm_ptl.core.render.VisibleSectionDiscovery;
import velretix.imm_ptl.core.render.context_management.CloudContext;
import velretix.imm_ptl.core.render.optimization.SharedBlockMeshBuffers;
import velretix.imm_ptl.core.render.renderer.RendererUsingFrameBuffer;
import velretix.imm_ptl.core.render.renderer.RendererUsingStencil;
import velretix.imm_ptl.core.teleportation.ClientTeleportationManager;
import velretix.q_misc_util.dimension.DimensionIntId;

/**
 * Holds only the static init method.
 */
public class IPModMainClient {
    
    /**
     * Each mod check calls ModList.get() again, and nothing here guards against init running
     * twice.
     */
    public static void init() {
        // Straddle sessions and the ship watchdog depend only on sable.
        if (ModList.get().isLoaded("sable")) {
            IPStraddleClientSessions.init();
            IPShipRenderWatchdog.init();
        }
        
        // Fires on every login, so the mixin report runs once per connection, not once per launch.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class, e -> {
            IPMixinReport.report();
        });

        // All three mods must be present, because the dynamic-light hook spans sable and both
        // light mods.
        if (ModList.get().isLoaded("sable")
            && ModList.get().isLoaded("sodiumdynamiclights")
            && ModList.get().isLoaded("createdynlight")) {
            IPStraddleDynLights.init();
        }

        // The balloon overlay clip needs sable and aeronautics together.
        if (ModList.get().isLoaded("sable") && ModList.get().isLoaded("aeronautics")) {
            IPBalloonOverlayClip.init();
        }

        // Distant Horizons integration
        if (ModList.get().isLoaded("distanthorizons")) {
            // These three hooks depend on the same distanthorizons check.
            IPDhPortalDrawnChunks.init();
            IPDhLodOcclusionCapture.init();
            IPDhPortalFog.init();
        }
        
        ClientWorldLoader.init();
        ClientTeleportationManager.init();
        
        // Shader and render-helper setup and renderer construction go through the client's
        // main-thread executor, not the calling thread.
        Minecraft.getInstance().execute(() -> {
            ShaderCodeTransformation.init();
            
            MyRenderHelper.init();
            
            // Both renderers are built, and IPCGlobal.renderer starts out pointing at the stencil
            // one.
            IPCGlobal.rendererUsingStencil = new RendererUsingStencil();
            IPCGlobal.rendererUsingFrameBuffer = new RendererUsingFrameBuffer();
            IPCGlobal.renderer = IPCGlobal.rendererUsingStencil;
        });
        
        DubiousThings.init();
        CrossPortalEntityRenderer.init();
        CollisionHelper.initClient();
        PortalRenderInfo.init();
        CloudContext.init();
        SharedBlockMeshBuffers.init();
        GcMonitor.initClient();
        
        // Debug commands are registered whenever the client command event fires, with its
        // dispatcher.
        NeoForge.EVENT_BUS.addListener(
            RegisterClientCommandsEvent.class,
            event -> ClientDebugCommand.register(event.getDispatcher())
        );
        
        StableClientTimer.init();
        ClientPortalAnimationManagement.init();
        VisibleSectionDiscovery.init();
        ImmPtlViewArea.init();
        GuiPortalRendering._init();
        ImmPtlNetworkConfig.initClient();
        ForceMainThreadRebuild.init();
        
        // On client cleanup, pending client tasks are cleared forcibly rather than left to run.
        NeoForge.EVENT_BUS.addListener(ClientCleanupEvent.class, e -> {
            IPGlobal.CLIENT_TASK_LIST.forceClearTasks();
        });
        
        DimensionIntId.initClient();
    }
}
