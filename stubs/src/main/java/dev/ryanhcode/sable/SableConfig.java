// Stand-in for Sable's config: the range within which players are sent a ship, at its default.
package dev.ryanhcode.sable;

import java.util.function.DoubleSupplier;

public final class SableConfig {
    public static final DoubleSupplier SUB_LEVEL_TRACKING_RANGE = () -> 128.0;

    private SableConfig() {
    }
}
