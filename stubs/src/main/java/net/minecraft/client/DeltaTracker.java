// Stand-in for Minecraft's DeltaTracker: the partial tick of a frame.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** A tracker that always gives this partial tick. */
    static DeltaTracker of(float partialTick) {
        return runsNormally -> partialTick;
    }
}
