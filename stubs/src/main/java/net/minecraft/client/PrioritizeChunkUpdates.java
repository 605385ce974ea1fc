// Stand-in for Minecraft's PrioritizeChunkUpdates: the option for which section updates are built on
// the render thread. Only the type and its "none" value are used here.
package net.minecraft.client;

public enum PrioritizeChunkUpdates {
    NONE
}
