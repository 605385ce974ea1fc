// Stand-in for Minecraft's ToastComponent: the toasts waiting to be shown, kept in order.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastComponent {
    private final List<Toast> queued = new ArrayList<>();

    public void addToast(Toast toast) {
        queued.add(toast);
    }

    public List<Toast> getQueued() {
        return queued;
    }

    public void clear() {
        queued.clear();
    }
}
