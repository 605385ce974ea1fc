// Stand-in for Sway's SwayEngine and mod: the plant-sway simulation, one step a call to update,
// which the mod makes after each level drawn; it keeps how many steps it ran.
package com.github.razorplay01.sway.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "sway", dist = Dist.CLIENT)
public final class SwayEngine {
    private static long steps;

    public SwayEngine() {
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, event -> {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
                update();
            }
        });
    }

    public static void update() {
        steps++;
    }

    public static long steps() {
        return steps;
    }
}
