// Stand-in for Minecraft's MinecraftServer: its levels by dimension, its players and its tick.
// A tick posts ServerTickEvent.Pre, ticks each level, then posts ServerTickEvent.Post. Its
// commands are made when it starts; work handed to it with tell runs before the next tick.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Thread serverThread = Thread.currentThread();
    private boolean running;
    private boolean paused;
    private int tickCount;
    private final List<TickTask> tasks = new ArrayList<>();
    private Commands commands;
    /** A local game allows flight. */
    private boolean flightAllowed = true;

    /** A server with a level for each dimension given; the first is the overworld. */
    public MinecraftServer(Set<ResourceKey<Level>> dimensions) {
        for (ResourceKey<Level> dimension : dimensions) {
            levels.put(dimension, new ServerLevel(this, dimension));
        }
    }

    /** Starts the server: it becomes the current one and says so. */
    public void start() {
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        running = true;
        ServerLifecycleHooks.setCurrentServer(this);
        if (net.neoforged.fml.ModList.get().isLoaded("sable")) {
            // Sable gives every server level its ship container.
            levels.values().forEach(dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer::new);
        }
        commands = new Commands();
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Hands work to the server; it runs before the next tick. */
    public void tell(TickTask task) {
        tasks.add(task);
    }

    public void tickServer() {
        List<TickTask> due = List.copyOf(tasks);
        tasks.clear();
        due.forEach(TickTask::run);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) {
            level.tick(() -> true);
        }
        List.copyOf(playerList.getPlayers()).forEach(player -> player.connection.tick());
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** A dedicated server: no player owns it, the host's client joins it as any client does. */
    public boolean isSingleplayerOwner(GameProfile profile) {
        return false;
    }

    public boolean isFlightAllowed() {
        return flightAllowed;
    }

    public void setFlightAllowed(boolean flightAllowed) {
        this.flightAllowed = flightAllowed;
    }

    public void stopServer() {
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public Commands getCommands() {
        return commands;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isPaused() {
        return paused;
    }

    public Thread getRunningThread() {
        return serverThread;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }
}
