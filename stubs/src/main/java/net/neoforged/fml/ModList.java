// Stand-in for NeoForge's ModList: which mods are loaded (those of the loading mod list) and
// the containers the loader made for them.
package net.neoforged.fml;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforgespi.language.IModFileInfo;

import org.jetbrains.annotations.Nullable;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> containers = new HashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        LoadingModList loading = LoadingModList.get();
        return loading != null && loading.getModFileById(modId) != null;
    }

    /** The file of a loaded mod, or null. */
    @Nullable
    public IModFileInfo getModFileById(String modId) {
        LoadingModList loading = LoadingModList.get();
        return loading == null ? null : loading.getModFileById(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    /** The containers of the loaded mods, by mod id. */
    public List<ModContainer> getSortedMods() {
        return containers.values().stream().sorted(Comparator.comparing(ModContainer::getModId)).toList();
    }

    /** Called by the loader for each container it constructs. */
    public void addContainer(ModContainer container) {
        containers.put(container.getModId(), container);
    }
}
