// Stand-in for Minecraft's client: the open screen, options, font, toasts and the loaded level;
// tasks handed to execute run at once, on the calling thread, which stands for the render thread.
// runTick runs one client tick (ClientTickEvent.Pre, the level's entities, ClientTickEvent.Post)
// and one frame (RenderFrameEvent.Pre and Post around the renderer, which draws nothing).
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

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
    @Nullable
    public ClientLevel level;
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

    public void runTick(boolean renderLevel) {
        tick();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post());
    }

    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (level != null) {
            level.tickEntities();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public void execute(Runnable task) {
        task.run();
    }
}
