// Stand-in for Mod Menu's mod class: at its start it takes the loaded mods, in the loader's
// order, as the entries of its mod list screen.
package com.terraformersmc.mod_menu;

import java.util.List;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

public class ModMenu {
    private final List<String> entries;

    public ModMenu() {
        List<ModContainer> mods = ModList.get().getSortedMods();
        entries = mods.stream().map(ModContainer::getModId).toList();
    }

    /** The mod ids listed, one entry each. */
    public List<String> entries() {
        return entries;
    }
}
