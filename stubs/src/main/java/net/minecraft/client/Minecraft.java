// Stand-in for Minecraft's client: the open screen, options, font, toasts and the loaded level;
// tasks handed to execute run at once, on the calling thread, which stands for the render thread.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.server.packs.resources.ResourceManager;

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
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final Gui gui = new Gui();
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, ON_OSX);
    private final ToastComponent toasts = new ToastComponent();
    @Nullable
    public ClientLevel level;
    /** The entity the camera follows. */
    @Nullable
    public net.minecraft.world.entity.Entity cameraEntity;
    @Nullable
    public Screen screen;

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

    public ResourceManager getResourceManager() {
        return ResourceManager.CLASS_PATH;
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
