// Stand-in for Flywheel's BackendManager: the backend in use; off (none) until one is chosen.
package dev.engine_room.flywheel.api.backend;

import org.jetbrains.annotations.Nullable;

public final class BackendManager {
    @Nullable
    private static Backend current;

    private BackendManager() {
    }

    @Nullable
    public static Backend currentBackend() {
        return current;
    }

    public static boolean isBackendOn() {
        return current != null;
    }

    public static void chooseBackend(@Nullable Backend backend) {
        current = backend;
    }
}
