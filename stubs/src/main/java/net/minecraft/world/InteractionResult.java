// Stand-in for Minecraft's InteractionResult: the outcome of using something.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL;

    /** Whether the use did something. */
    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }
}
