// Stand-in for Sable's SableEventPlatform: the hooks other mods register on. Listeners given to
// onSubLevelContainerReady hear of every container made ready after they registered.
package dev.ryanhcode.sable.platform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import net.minecraft.world.level.Level;

public final class SableEventPlatform {
    public static final SableEventPlatform INSTANCE = new SableEventPlatform();

    private final List<BiConsumer<Level, SubLevelContainer>> containerReady = new CopyOnWriteArrayList<>();

    private SableEventPlatform() {
    }

    public void onSubLevelContainerReady(BiConsumer<Level, SubLevelContainer> listener) {
        containerReady.add(listener);
    }

    /** Called by a container once it belongs to its level. */
    public void containerReady(Level level, SubLevelContainer container) {
        for (BiConsumer<Level, SubLevelContainer> listener : containerReady) {
            listener.accept(level, container);
        }
    }
}
