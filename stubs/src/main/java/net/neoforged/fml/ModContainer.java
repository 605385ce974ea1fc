// Stand-in for NeoForge's ModContainer: a loaded mod's id, its mod event bus and the extension
// points it registered.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforgespi.language.IModInfo;

import org.jetbrains.annotations.Nullable;

public class ModContainer {
    private final String modId;
    @Nullable
    private final IEventBus eventBus;
    private final Map<Class<?>, Object> extensionPoints = new HashMap<>();

    public ModContainer(String modId, @Nullable IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    /** The mod's entry in the loading mod list. */
    public IModInfo getModInfo() {
        // NeoForge returns the info the container was built with, but this stub searches the
        // current loading mod list on every call and throws when it lacks the id.
        return LoadingModList.get().getModFileById(modId).getMods().stream()
            .filter(mod -> mod.getModId().equals(modId)).findFirst().orElseThrow();
    }

    @Nullable
    public IEventBus getEventBus() {
        return eventBus;
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<? extends T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensionPoints.get(point)));
    }
}
