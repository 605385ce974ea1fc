// Stand-in for Physics Mod's MainRenderer, made at the mod's start: draws the physics objects
// (blocks, ragdolls) after the entities of each level drawn; it draws nothing and keeps how many
// times it drew.
package net.diebuddies.render;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "physicsmod", dist = Dist.CLIENT)
public class MainRenderer {
    private static MainRenderer instance;

    private int draws;

    public MainRenderer() {
        instance = this;
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, event -> {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                renderAll();
            }
        });
    }

    public static MainRenderer getInstance() {
        return instance;
    }

    public void render() {
        draws++;
    }

    public void renderAll() {
        draws++;
    }

    public int draws() {
        return draws;
    }
}
