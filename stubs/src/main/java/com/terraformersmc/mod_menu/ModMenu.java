// Stand-in for Mod Menu's mod class: at its start it takes the loaded mods, in the loader's
// order, as the entries of its mod list screen, and logs them.
package com.terraformersmc.mod_menu;

import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;

import org.slf4j.LoggerFactory;

@Mod(value = "mod_menu", dist = Dist.CLIENT)
public class ModMenu {
    private final List<String> entries;

    public ModMenu() {
        List<ModContainer> mods = ModList.get().getSortedMods();
        entries = mods.stream().map(ModContainer::getModId).toList();
        LoggerFactory.getLogger("Mod Menu").info("Mods: {}", String.join(", ", entries));
    }

    /** The mod ids listed, one entry each. */
    public List<String> entries() {
        return entries;
    }
}
