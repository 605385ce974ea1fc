// Stand-in for Minecraft's in-game Gui: keeps the overlay (action bar) message last set.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class Gui {
    @Nullable
    private Component overlayMessage;

    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessage = message;
    }

    @Nullable
    public Component getOverlayMessage() {
        return overlayMessage;
    }
}
