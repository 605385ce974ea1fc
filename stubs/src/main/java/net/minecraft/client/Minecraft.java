// Stand-in for Minecraft's client: the open screen, options, font, toasts, the loaded level with
// its renderer, and the player, who joins the local server and leaves it;
// tasks handed to execute run at once, on the calling thread, which stands for the render thread.
// It joins the local server through the player's in-memory connection.
// runTick runs one client tick (ClientTickEvent.Pre, the level's entities, ClientTickEvent.Post)
// and one frame (RenderFrameEvent.Pre and Post around the renderer, which draws nothing).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.client.ClientCommandHandler;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    /** The GUI-scaled size of an 854 x 480 window at scale 2. */
    private static final int GUI_WIDTH = 427;
    private static final int GUI_HEIGHT = 240;

    public static final boolean ON_OSX = false;

    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final Gui gui = new Gui();
    private final java.util.Map<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.texture.TextureAtlas> atlases = new java.util.HashMap<>();
    private final ToastComponent toasts = new ToastComponent();
    private final net.minecraft.client.renderer.RenderBuffers renderBuffers = new net.minecraft.client.renderer.RenderBuffers();
    public LevelRenderer levelRenderer = new LevelRenderer(this);
    private final net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderer = new net.minecraft.client.renderer.block.BlockRenderDispatcher();
    public final net.minecraft.client.renderer.debug.DebugRenderer debugRenderer = new net.minecraft.client.renderer.debug.DebugRenderer();
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    @Nullable
    public ClientLevel level;
    /** The entity the camera follows. */
    @Nullable
    public net.minecraft.world.entity.Entity cameraEntity;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public Screen screen;
    @Nullable
    private ClientPacketListener connection;
    /** The server the client joined, whose entities the connection carries to the client's levels. */
    @Nullable
    private net.minecraft.server.MinecraftServer localServer;

    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    /** The frame's partial tick: a frame is drawn at the end of a tick. */
    private final DeltaTracker timer = DeltaTracker.of(1);

    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public void setScreen(@Nullable Screen next) {
        if (screen != null) {
            screen.removed();
        }
        screen = next;
        if (next != null) {
            next.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    public void runTick(boolean renderLevel) {
        tick();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
        gameRenderer.render(timer, renderLevel);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post());
    }

    public void tick() {
        if (localServer != null) {
            ClientLevel.receiveEntities(localServer);
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (level != null) {
            level.tickEntities();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** The client joins the host's server through a connection, as a remote client: no integrated server. */
    public boolean hasSingleplayerServer() {
        return false;
    }

    public java.util.function.Function<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.texture.TextureAtlasSprite>
    getTextureAtlas(net.minecraft.resources.ResourceLocation atlas) {
        return atlases.computeIfAbsent(atlas, key -> new net.minecraft.client.renderer.texture.TextureAtlas());
    }

    public net.minecraft.client.renderer.block.BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public ResourceManager getResourceManager() {
        return ResourceManager.CLASS_PATH;
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    /**
     * Joins the local server as the player, through the player's in-memory connection: a client
     * level of the player's dimension with the client's own player in it, then
     * ClientPlayerNetworkEvent.LoggingIn.
     */
    public void joinLocalServer(ServerPlayer serverPlayer) {
        Connection client = new Connection();
        client.connectTo(serverPlayer.connection.getConnection());
        connection = new ClientPacketListener(client);
        localServer = serverPlayer.getServer();
        level = new ClientLevel(serverPlayer.level().dimension());
        player = new LocalPlayer(level, serverPlayer.getScoreboardName());
        player.setUUID(serverPlayer.getUUID());
        player.moveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        level.addFreshEntity(player);
        cameraEntity = player;
        levelRenderer.setLevel(level);
        ClientCommandHandler.refresh();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    /** Leaves the world: ClientPlayerNetworkEvent.LoggingOut, then no level, player or connection. */
    public void disconnect() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        level = null;
        player = null;
        cameraEntity = null;
        connection = null;
        localServer = null;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public net.minecraft.client.renderer.RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public void execute(Runnable task) {
        task.run();
    }
}
