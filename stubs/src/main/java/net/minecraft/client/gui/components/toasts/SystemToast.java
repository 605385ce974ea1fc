// Stand-in for Minecraft's SystemToast: a titled system message shown for a while.
package net.minecraft.client.gui.components.toasts;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Draws nothing and never expires in this stub, so a toast's display time is only stored, unlike
 * Minecraft's toast, which renders and times out.
 */
public class SystemToast implements Toast {
    private final SystemToastId id;
    private final Component title;
    private final List<FormattedCharSequence> messageLines;

    private SystemToast(SystemToastId id, Component title, List<FormattedCharSequence> messageLines) {
        this.id = id;
        this.title = title;
        this.messageLines = messageLines;
    }

    /** A toast whose message is wrapped to the width of 200 pixels. */
    public static SystemToast multiline(Minecraft minecraft, SystemToastId id, Component title, Component message) {
        return new SystemToast(id, title, minecraft.font.split(message, 200));
    }

    public SystemToastId getToken() {
        return id;
    }

    public Component getTitle() {
        return title;
    }

    public List<FormattedCharSequence> getMessageLines() {
        return messageLines;
    }

    public static class SystemToastId {
        public final long displayTime;

        public SystemToastId(long displayTime) {
            this.displayTime = displayTime;
        }

        public SystemToastId() {
            this(5000L);
        }
    }
}
