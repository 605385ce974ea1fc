// Stand-in for Minecraft's ComponentContents: the own text of a component, before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The text these contents show, resolved now. */
    String resolve();
}
