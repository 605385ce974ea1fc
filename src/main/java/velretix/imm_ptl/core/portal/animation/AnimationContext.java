/*
 * What an animation query is for: the side of the game asking, and whether it is a game-tick
 * update (the logical pose) or a per-frame client evaluation (the render pose).
 */
package velretix.imm_ptl.core.portal.animation;

/**
 * @param isClientSide whether the client asks
 * @param isTicking    true for a game-tick update, false for a per-frame evaluation
 */
public record AnimationContext(boolean isClientSide, boolean isTicking) {
}
