// Stand-in for NeoForge's LoadingModList: the mods found while loading, one mod file each, by id.
// It is null until the loader (or a test playing the loader) makes one with of().
package net.neoforged.fml.loading;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.jetbrains.annotations.Nullable;

public class LoadingModList {
    @Nullable
    private static LoadingModList current;

    private final Map<String, ModFileInfo> files = new LinkedHashMap<>();

    private LoadingModList(Map<String, String> versionsById) {
        versionsById.forEach((id, version) -> files.put(id, new ModFileInfo(List.of(new ModInfo(id, new DefaultArtifactVersion(version))))));
    }

    /** Makes the list of the given mods (id to version) the current one. */
    public static LoadingModList of(Map<String, String> versionsById) {
        current = new LoadingModList(versionsById);
        return current;
    }

    @Nullable
    public static LoadingModList get() {
        return current;
    }

    @Nullable
    public ModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }

    public List<String> getModIds() {
        return List.copyOf(files.keySet());
    }

    private record ModInfo(String getModId, ArtifactVersion getVersion) implements IModInfo {
    }
}
