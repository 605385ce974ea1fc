// Stand-in for Distant Horizons' client API: renders a level's LODs, drawing nothing. Each render runs
// the portal mod hook (which may cancel it), the fog handlers, the render list built through the
// culling frustum and the near clip from the render proxy, and is kept for the frame.
package com.seibel.distanthorizons.core.api.internal;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiFogFalloff;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeFogRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiFogRenderParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.core.config.Config;
import com.seibel.distanthorizons.core.render.RenderBufferHandler;
import com.seibel.distanthorizons.core.wrapperInterfaces.modAccessor.AbstractImmersivePortalsAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ClientApi {
    public static final ClientApi INSTANCE = new ClientApi();

    private final AbstractImmersivePortalsAccessor.BeforeRenderEvent portalHook = new AbstractImmersivePortalsAccessor.BeforeRenderEvent();
    private final RenderBufferHandler renderBuffers = new RenderBufferHandler();
    private final List<LodRender> renders = new ArrayList<>();

    /** Forgets the renders of the last frame. */
    public void onFrameStart() {
        renders.clear();
    }

    public void renderLods(ClientLevel level, Frustum frustum, Vec3 camera, float partialTicks) {
        if (!Config.Client.quickEnableRendering.get()) {
            return;
        }
        DhApiCancelableEventParam<DhApiRenderParam> before = new DhApiCancelableEventParam<>(new DhApiRenderParam(partialTicks));
        portalHook.beforeRender(before);
        if (before.isEventCanceled()) {
            renders.add(new LodRender(level.dimension(), List.of(), Float.NaN, null));
            return;
        }
        DhApiBeforeFogRenderEvent.EventParam fog = new DhApiBeforeFogRenderEvent.EventParam(
            new DhApiFogRenderParam(0.4F, 1.0F, 1.0F, EDhApiFogFalloff.EXPONENTIAL_SQUARED));
        for (DhApiBeforeFogRenderEvent handler : DhApi.events.handlers(DhApiBeforeFogRenderEvent.class)) {
            handler.beforeRender(new DhApiCancelableEventParam<>(fog));
        }
        List<int[]> columns = renderBuffers.buildRenderList(
            (minX, minZ, width, detail) -> frustum.isVisible(new AABB(
                minX, level.getMinBuildHeight(), minZ, minX + width, level.getMaxBuildHeight(), minZ + width)),
            camera.x, camera.z);
        float nearClip = DhApi.Delayed.renderProxy.getNearClipPlaneDistanceInBlocks(partialTicks);
        renders.add(new LodRender(level.dimension(), columns, nearClip, fog.getFogRenderParam()));
    }

    /** The LOD renders of this frame, in order. */
    public List<LodRender> getRenders() {
        return List.copyOf(renders);
    }

    /** One LOD render: its level, the columns drawn (none when cancelled), near clip and fog. */
    public record LodRender(ResourceKey<Level> dimension, List<int[]> columns, float nearClip,
                            @Nullable DhApiFogRenderParam fog) {
    }
}
