// Stand-in for Create: Atmospherics' client mod class: it prepares the shore simulation before
// each level drawn and binds the seasonal foliage colours after each client tick.
package com.enzonic.aeronauticswinds;

import com.enzonic.aeronauticswinds.client.SeasonalFoliageBinder;
import com.enzonic.aeronauticswinds.client.ocean.ShoreSim;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "aeronauticswinds", dist = Dist.CLIENT)
public final class AeronauticsWinds {
    public AeronauticsWinds() {
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, event -> {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
                ShoreSim.prepare(event);
            }
        });
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> SeasonalFoliageBinder.bindIfNeeded());
    }
}
