// Stand-in for Minecraft's client: the open screen, options, font, toasts and the loaded level;
// tasks handed to execute run at once, on the calling thread, which stands for the render thread.
// It joins the local server through the player's in-memory connection.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    /** The GUI-scaled size of an 854 x 480 window at scale 2. */
    private static final int GUI_WIDTH = 427;
    private static final int GUI_HEIGHT = 240;

    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    private final ToastComponent toasts = new ToastComponent();
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public Screen screen;
    @Nullable
    private ClientPacketListener connection;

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

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Joins the local server as the player's client, in the player's dimension. */
    public void joinLocalServer(ServerPlayer player) {
        Connection client = new Connection();
        client.connectTo(player.connection.getConnection());
        connection = new ClientPacketListener(client);
        level = new ClientLevel(player.level().dimension());
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public void execute(Runnable task) {
        task.run();
    }
}
