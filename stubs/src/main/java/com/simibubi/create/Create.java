// Stand-in for Create's main class: the railway manager the project reads, and the held train
// controls of each level, ticked after each server tick.
package com.simibubi.create;

import com.simibubi.create.content.contraptions.actors.trainControls.ControlsServerHandler;
import com.simibubi.create.content.trains.GlobalRailwayManager;

import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod("create")
public final class Create {
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();

    public Create() {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> event.getServer().getAllLevels().forEach(ControlsServerHandler::tick));
    }
}
