// Stand-in for NeoForge's ModFileInfo: the mods one mod file holds. The file's resources are
// looked up under mods/<first mod id> in the game folder.
package net.neoforged.fml.loading.moddiscovery;

import java.util.List;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

public class ModFileInfo implements IModFileInfo {
    private final List<IModInfo> mods;

    public ModFileInfo(List<IModInfo> mods) {
        this.mods = List.copyOf(mods);
    }

    public List<IModInfo> getMods() {
        return mods;
    }

    @Override
    public IModFile getFile() {
        return path -> FMLPaths.GAMEDIR.get().resolve("mods").resolve(mods.get(0).getModId()).resolve(String.join("/", path));
    }
}
