/*
 * Holds a per-thread flag for nested begin and end pairs: begin saves the old value and end puts
 * it back, so an inner pair leaves it set for the outer one. For example, begin returns false, a
 * nested begin returns true, end(true) keeps it set and end(false) clears it; each thread starts
 * false.
 */
package velretix.imm_ptl.core.compat.create_integration;

/**
 * A per-thread flag that is set between {@link #begin} and {@link #end}; calls nest.
 */
public final class IPFlywheelSectionWorld {
    private static final ThreadLocal<Boolean> DECIDING = ThreadLocal.withInitial(() -> false);

    private IPFlywheelSectionWorld() {
    }

    /**
     * Sets the flag and returns its previous value, to be handed to the paired
     * {@link #end}.
     */
    public static boolean begin() {
        boolean outer = DECIDING.get();
        DECIDING.set(true);
        return outer;
    }

    public static void end(boolean outer) {
        DECIDING.set(outer);
    }

    public static boolean isDeciding() {
        return DECIDING.get();
    }
}
