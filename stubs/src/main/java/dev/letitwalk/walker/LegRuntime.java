// Stand-in for Let It Walk's LegRuntime: one leg of a walker as it runs, with the ships its built
// segments are.
package dev.letitwalk.walker;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LegRuntime {
    public final Built built = new Built();

    /** The leg as built: its segment ships, by id. */
    public static class Built {
        public final List<UUID> segments = new ArrayList<>();
    }
}
