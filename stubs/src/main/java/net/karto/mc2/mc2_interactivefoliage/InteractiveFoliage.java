// Stand-in for Interactive Foliage's client mod class: its GPU renderer draws the foliage after
// the solid blocks of each level drawn.
package net.karto.mc2.mc2_interactivefoliage;

import net.karto.mc2.mc2_interactivefoliage.gpu.GpuFoliageRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "mc2_interactivefoliage", dist = Dist.CLIENT)
public final class InteractiveFoliage {
    public InteractiveFoliage() {
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, event -> {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) {
                GpuFoliageRenderer.draw(event.getCamera().getPosition(), event.getFrustum(),
                    event.getModelViewMatrix(), event.getProjectionMatrix());
            }
        });
    }
}
