// Stand-in for Minecraft's Toast: a notification in the screen corner.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
}
