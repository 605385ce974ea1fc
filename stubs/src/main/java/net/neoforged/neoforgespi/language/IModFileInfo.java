// Stand-in for NeoForge's IModFileInfo: a mod file as the mod list names it.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
